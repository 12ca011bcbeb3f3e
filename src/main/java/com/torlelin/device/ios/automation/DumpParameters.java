/*
 * Holds the traversal limits for a UI dump, parsed from a "maxDepth,maxArrayCount,maxChildren"
 * string that is either given directly or read from the stored property
 * ios.non-instrumented.dump.parameters. A value of -1 marks a limit as unset, and each
 * setParameters call recomputes whether all limits are set. The limits then leave either as a JSON
 * fragment string or by being written into a JSONObject, where negative values are skipped.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommonFuncs;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DumpParameters {
    public static final String MAX_DEPTH_KEY = "maxDepth";
    public static final String MAX_ARRAY_COUNT_KEY = "maxArrayCount";
    public static final String MAX_CHILDREN_KEY = "maxChildren";
    public static final String TRAVERSE_FROM_PARENTS_TO_CHILDREN_KEY = "traverseFromParentsToChildren";

    /**
     * getKeySet returns this same mutable instance, not a copy.
     */
    private static final Set<String> keySet = new HashSet<>();

    static {
        keySet.add(MAX_DEPTH_KEY);
        keySet.add(MAX_ARRAY_COUNT_KEY);
        keySet.add(MAX_CHILDREN_KEY);
        keySet.add(TRAVERSE_FROM_PARENTS_TO_CHILDREN_KEY);
    }

    /**
     * -1 means unset; updateComplete and putIfNonNegative both rely on that marker.
     */
    int maxDepth = -1;
    int maxArrayCount = -1;
    int maxChildren = -1;
    /**
     * Starts at 1, and no method here changes it.
     */
    int traverseFromParentsToChildren = 1;
    private boolean complete = false;

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMaxArrayCount() {
        return maxArrayCount;
    }

    public int getMaxChildren() {
        return maxChildren;
    }

    public int getTraverseFromParentsToChildren() {
        return traverseFromParentsToChildren;
    }

    //Default limits in the order maxDepth, maxArrayCount, maxChildren.
    public static DumpParameters createDefault() {
        DumpParameters ans = new DumpParameters();
        ans.setParameters("17, 500, 100");
        return ans;
    }

    public static Set<String> getKeySet() {
        return keySet;
    }

    public void loadParametersFromSettings(){
        setParameters(AppConfiguration.getInstance2().getStoredProperty("ios.non-instrumented.dump.parameters"));
    }

    public void setParameters(String parameters) {
        // A null or empty string clears all three limits to -1 instead of keeping earlier values.
        if (!StringUtils.isEmpty(parameters)) {
            String[] newDepths = parameters.split(",");
            // String.split drops trailing empty parts, so "17,500," yields two parts and throws
            // just like "17,500".
            if (newDepths.length != 3) {
                throw new InternalException(null,"Failed to parse ios.non-instrumented.dump.parameters, the format sholud be: maxDepth,maxArrayCount,maxChildren.", InternalException.USER_INPUT_ERROR);
            }
            try {
                // The -1 fallback matches the unset marker that updateComplete tests.
                maxDepth = CommonFuncs.parseIntOr(newDepths[0].trim(), -1);
                maxArrayCount = CommonFuncs.parseIntOr(newDepths[1].trim(), -1);
                maxChildren = CommonFuncs.parseIntOr(newDepths[2].trim(), -1);
            } catch (Exception e) {
                throw new InternalException(e,"Failed to parse ios.non-instrumented.dump.parameters , the parameters should be integers.",InternalException.USER_INPUT_ERROR);
            }
        } else {
            maxArrayCount = maxDepth = maxChildren = -1;
        }
        updateComplete();
    }

    public boolean isComplete() {
        return complete;
    }

    private void updateComplete() {
        // Only the exact value -1 counts as unset. "17, 500, 100" gives true and "17, -1, 100"
        // gives false, while other negatives such as -2 still count as set.
        this.complete = maxDepth != -1 && maxArrayCount != -1 && maxChildren != -1 && traverseFromParentsToChildren != -1;
    }

    public String toParameterString(){
        // With the defaults this yields
        // "maxDepth":17,"maxArrayCount":500,"maxChildren":100,"traverseFromParentsToChildren":1
        // with no enclosing braces, and unset values appear as -1.
        return String.format("\""+MAX_DEPTH_KEY+"\":%d,"+
                "\""+MAX_ARRAY_COUNT_KEY+"\":%d,"+
                "\""+MAX_CHILDREN_KEY+"\":%d,"+
                "\""+TRAVERSE_FROM_PARENTS_TO_CHILDREN_KEY+"\":%d",
                maxDepth,
                maxArrayCount,
                maxChildren,
                traverseFromParentsToChildren);
    }
    /**
     * Unlike toParameterString, this leaves unset limits out of the object instead of writing them
     * as -1.
     */
    public void populateJson(JSONObject jsonObject){
        putIfNonNegative(jsonObject,MAX_DEPTH_KEY,maxDepth);
        putIfNonNegative(jsonObject,MAX_ARRAY_COUNT_KEY,maxArrayCount);
        putIfNonNegative(jsonObject,MAX_CHILDREN_KEY,maxChildren);
        putIfNonNegative(jsonObject,TRAVERSE_FROM_PARENTS_TO_CHILDREN_KEY,traverseFromParentsToChildren);
    }

    private void putIfNonNegative(JSONObject obj, String key, int val) {
        // Zero counts as a real limit and is written.
        if(val >= 0)
            obj.put(key,val);
    }


}
