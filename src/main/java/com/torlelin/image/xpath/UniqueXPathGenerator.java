/*
 * Searches for a short XPath that selects a given UiNode as uniquely as it can, doing all the work
 * in the constructor and exposing the results through getters. It works on a copied tree. Starting
 * at the copied root, searchLevel adds attributes one at a time and then in combinations, then
 * recurses into children and then up to parents. countMatches scores each candidate by rebuilding
 * the expression from the copy and evaluating it under the target's first child. Nodes receive a
 * nesecityLevel property recording how much they helped, and applyLevels then reduces each level
 * to the smallest set of properties and children that keeps the best count.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.AbstractArrayResource;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UniqueXPathGenerator {
    private static final Logger _log = Logger
            .getLogger(UniqueXPathGenerator.class);

    /**
     * Name of the marker property set on copied nodes: 2 when a level is first visited, 4 when one
     * of its own attributes lowered the count, 3 when a child or parent search helped, and 1 for
     * nodes that applyLevels leaves out.
     */
    public static final String LEVEL_PROPERTY = "nesecityLevel";
    public static final String LEVEL_1 = "1";
    public static final String LEVEL_2 = "2";
    public static final String LEVEL_3 = "3";
    public static final String LEVEL_4 = "4";
    public static final String LEVEL_5 = "5";
    
    /**
     * Holds the copied tree and the map from original nodes to copies; the search sets and removes
     * properties on the copy.
     */
    final private DumpTreeCopier nodeTree;
    final private AttributeSource factory;

    private UiNode originalElement;
    private UiNode searchRoot;
    private UiNode rootElement;
    private UiNode currentElement;

    private Exception error = null;
    private long duration = -1;

    /**
     * Result of the latest findMatches, read by the parent step to see which sibling subtrees the
     * current expression also hits.
     */
    private Set<UiNode> matchedElements = Collections.emptySet();

    /**
     * Lowest match count reached so far; stays Integer.MAX_VALUE until a count improves on it.
     */
    private int bestCount = Integer.MAX_VALUE;
    /**
     * Consecutive countMatches calls without a count below bestCount; it resets on improvement and
     * when the limit trips.
     */
    private int noProgressCount = 0;
    private String xpath;
    private int iterationCount = 0;
    final private boolean levelsEnabled;
    
    /**
     * Parse the progress limit. If the xpath generation process will not make
     * any progress (number of iterations without result improvement exceed this
     * value) then it will abort and report this to the user.
     */
    private static int noProgressLimit = 1000; // default: 1000
    static {
        try {
            if (StudioConfiguration.getInstance2().getProperty(
                    "uxpath.noprogress.limit") != null) {
                noProgressLimit = Integer.parseInt(StudioConfiguration
                        .getInstance2().getProperty("uxpath.noprogress.limit"));
                _log.debug("Iterations limit loaded sucessfuly: "
                        + noProgressLimit);
            } else {
                _log.debug("No iterations limit property. Will use default value: " + noProgressLimit);
            }
        } catch (Exception e) {
            _log.error(
                    "Failed to parse iterations limit property. Will use default value: "
                            + noProgressLimit, e);
        }
    }

    /**
     * Compute a unique XPath for an UiNode object.
     *
     * @param element
     *            The UiNode to create an xpath for.
     */
    public UniqueXPathGenerator(UiNode element, int progressLimit) {
        // Level capture is on and a null classifier selects the default attribute source.
        this(element, true, progressLimit, null);
    }

    /**
     * Compute a unique XPath for an UiNode object.
     *
     * @param element
     *            The element to create an xpath for.
     */
    public UniqueXPathGenerator(final UiNode element, boolean levelCapture,
            int progressLimit, AttributeSource classifier) {

        // fall back to the default attribute source when none is given
        if (classifier == null) {
            factory = AbstractArrayResource.getInstance().getRepository();
        } else {
            factory = classifier;
        }

        long startTimeStamp = System.currentTimeMillis();
        // A positive limit replaces the shared one; otherwise the configured value is read again,
        // and a missing or unparsable property leaves the current value unchanged.
        if (progressLimit > 0) { // set if given
            noProgressLimit = progressLimit;
        } else {
            try {
                noProgressLimit = Integer.parseInt(StudioConfiguration
                        .getInstance2().getProperty("uxpath.noprogress.limit"));
            } catch (Exception e) {

            }
        }
        nodeTree = new DumpTreeCopier(element, factory);
        rootElement = nodeTree.getRootCopy();
        originalElement = element;
        // Every candidate is evaluated under the original element's first child, and countMatches
        // accepts it only if the original element is among the results.
        searchRoot = element.getFirstChild();
        
        levelsEnabled = levelCapture;

        try {

            // Any exception, including the no-progress abort, ends the search; it is kept in
            // error, and xpath keeps the last expression tried.
            int count = searchLevel(rootElement);
            if (count < bestCount) {
                bestCount = count;
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            _log.debug(error);
        }
        duration = System.currentTimeMillis() - startTimeStamp;
        _log.debug("UniqueXPathGenerator Found XPath with " + bestCount
                + " matching elements after " + iterationCount
                + " iterations and " + duration / 1000 + " seconds.");
        _log.debug("XPath is: " + xpath);

    }

    private boolean hasLevel(UiNode node) {
        return (node.getPropertyValue(LEVEL_PROPERTY) != null);
    }

    /**
     * Returns the best count reached from this level: 1 means unique. A child or parent result of
     * Integer.MAX_VALUE that is no improvement is returned at once, which stops the callers above.
     */
    private int searchLevel(UiNode level) {
        currentElement = level;
        int bestLevelCount = bestCount;

        int count = Integer.MAX_VALUE;

        Map handlerClass = level.getHandlerClass();
        // Marking the level first also keeps it from being searched again, since hasLevel skips
        // marked children and parents.
        level.setProperty(UniqueXPathGenerator.LEVEL_PROPERTY, new PropertyBuilder().setType(UniqueXPathGenerator.LEVEL_PROPERTY).setValue(UniqueXPathGenerator.LEVEL_2).build());
        count = countMatches();

        // Each handler attribute is kept only if it lowers the global bestCount, which also marks
        // the level 4. With counts 5, 5 and 2 the first and third are kept, the first because it
        // beats the initial Integer.MAX_VALUE, and a count of 1 ends the search.
        for (Iterator it = handlerClass.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            NodeProperty value = (NodeProperty) handlerClass.get(key);
            level.setProperty(key, value);
            try {
                // On failure the attribute is removed and the count redone, so xpath and
                // matchedElements reflect the level without it, before the exception is rethrown.
                count = countMatches();
            } catch (Exception e) {
                level.removeProperty(key);
                error = e;
                count = countMatches();
                throw e;
            }
            if (count < bestCount) {
                bestCount = count;
                bestLevelCount = count;
                level.setProperty(UniqueXPathGenerator.LEVEL_PROPERTY,
                    new PropertyBuilder()
                        .setType(UniqueXPathGenerator.LEVEL_PROPERTY)
                        .setValue(UniqueXPathGenerator.LEVEL_4)
                        .build()
                );
                // found best,return
                if (count == 1) {
                    applyLevels(level);
                    return count;
                }
            } else {
                level.removeProperty(key);
            }
        }

        // no result yet? try combinations of the attributes
        List properties = new ArrayList();

        NodeProperty nesecityLevel = null;

        // Every property except the marker becomes a candidate for the combination search.
        for (NodeProperty property: level.getProperties(NameFilter.ANY)) {
            if (property.getType().equals(LEVEL_PROPERTY)) {
                nesecityLevel = property;
            } else {
                properties.add(property);
            }
        }
        
        Permutations permutations = new Permutations(new ArrayList(
                properties));

        boolean permutationFound = false; // to break in multi loop
        // Combinations are tried in increasing size, and the search stops at the first one whose
        // running count equals bestCount; properties set while trying stay on the level.
        for (int i = 1; i <= permutations.size; i++) {
            List<Set> combinations = permutations.combinations(i);
            for (Set combination : combinations) {
                level.getHandlerClass();
                level.setProperty(nesecityLevel.getType(), nesecityLevel);
                for (NodeProperty property : (Set<NodeProperty>) combination) {
                    level.setProperty(property.getType(), property);
                    count = countMatches();
                    if (count == bestCount) {
                        permutationFound = true;
                        break;
                    }
                }
                if (permutationFound) {
                    break;
                }
            }
            if (permutationFound) {
                break;
            }
        }
        
        // search sub levels
        for (UiNode child: level.getChildren()) {
            if (!hasLevel(child)) {
                count = searchLevel(child);
                if (count < bestLevelCount) {
                    bestLevelCount = count;
                    
                    if (Integer.parseInt(level.getPropertyValue(LEVEL_PROPERTY)) < 3) {
                        level.setProperty(LEVEL_PROPERTY, new PropertyBuilder()
                                            .setType(LEVEL_PROPERTY)
                                            .setValue(LEVEL_3)
                                            .build());
                    }
                    
                    // found best, return
                    if (count == 1) {
                        return count;
                    }
                    
                } else if (count == Integer.MAX_VALUE){
                    return count;
                }
            }
        }

        // The parent step runs only when there is a parent that has not been visited; otherwise a
        // level still at 2, helped by neither attributes nor children, is lowered to 1.
        if (level.getParent() != null && !hasLevel(level.getParent())) {

            UiNode tmp = rootElement;
            int parentDepth = 0;
            // parentDepth counts the steps from the copied root up to this level's parent, so for
            // the root itself it is 1.
            while (tmp != level.getParent()) {
                tmp = tmp.getParent();
                parentDepth += 1;
            }

            UiNode tmpCpy = null;

            HashSet<UiNode> siblingsMatched = new HashSet<UiNode>();
            HashSet<UiNode> newMatchedElements = new HashSet<UiNode>();
            // The latest matches are original nodes, so they are mapped to their copies through
            // the copier's hash-code map before being compared with copied siblings.
            for (UiNode matchedElement : matchedElements) {
                newMatchedElements.add(nodeTree.getOriginalToCopy().get(matchedElement.hashCode()));
            }
            for (UiNode currentMatchedElement : newMatchedElements) {
                tmpCpy = currentMatchedElement;
                try {
                    // Each matched copy is walked up parentDepth - 1 steps; if it then shares this
                    // level's parent, the expression also hits a sibling subtree. Walking past the
                    // top throws, and that match is skipped.
                    for (int i = 1; i < parentDepth; i++) {
                        tmpCpy = tmpCpy.getParent();
                    }

                    if (tmpCpy.getParent() == level.getParent()) {
                        siblingsMatched.add(tmpCpy);
                        continue;
                    }
                } catch (Exception e) {
                }
            }

            int levelIndex = -1;
            int depthCount = 1;
            // Sibling hits are counted in depthCount, which starts at 1, and are marked 1 so they
            // are left out when the parent's children are applied.
            for (UiNode sibling : level.getParent().getChildren()) {
                if (sibling == level) {
                    levelIndex += depthCount;
                    continue;
                }
                if (siblingsMatched.contains(sibling)) {
                    depthCount += 1;
                    sibling.setProperty(LEVEL_PROPERTY,
                            new PropertyBuilder().setType(LEVEL_PROPERTY).setValue(LEVEL_1).build()); 
                }
            }

            // When no sibling is hit, the parent is searched like any other level.
            if (depthCount <= 1) {
                count = searchLevel(level.getParent());
                if (count < bestLevelCount) {
                    bestLevelCount = count;

                    if (Integer.parseInt(level.getPropertyValue(LEVEL_PROPERTY)) < 3) {
                        level.setProperty(LEVEL_PROPERTY,
                                new PropertyBuilder()
                                        .setType(LEVEL_PROPERTY)
                                        .setValue(LEVEL_3).build());
                    }

                    // found best, return
                    if (count == 1) {
                        return count;
                    }

                } else if (count == Integer.MAX_VALUE) {
                    return count;
                }
            } else {
                applyLevels(level);
                UiNode parent = level.getParent();
                parent.release();
                UniqueXPathGenerator gen = new UniqueXPathGenerator(parent, levelsEnabled, noProgressLimit, factory);
                String prefix = "";
                for (int i = 0; i < parentDepth; i++) {
                    prefix += "/*";
                }
                String parentXPath = gen.getXPath();
                // Iterations are added up, and the nested error is adopted only when none is set
                // here.
                iterationCount += gen.iterationCount;
                if (error == null){
                   error = gen.error; 
                }                
                int pNum = 0;
                int maxPNum = bestLevelCount;
                String currentXPath = xpath;
                while (pNum <= maxPNum) {
                    xpath = "(" + parentXPath + currentXPath.replace("//*", prefix) + ")[" + (pNum+1) + "]";
                    // Returns 1 as soon as a positional form includes the original element; if
                    // none does, xpath is restored to the expression before the prefix and the
                    // level's best count is returned.
                    if (findMatches().contains(originalElement)){
                        return 1;
                    }
                    pNum += 1;
                }
                xpath = currentXPath;
                return bestLevelCount;
            }
        } else {
            if (level.getPropertyValue(LEVEL_PROPERTY).equals(LEVEL_2)){
                level.setProperty(LEVEL_PROPERTY, new PropertyBuilder().setType(LEVEL_PROPERTY).setValue(LEVEL_1).build());
            }
        }

        applyLevels(level);
        return bestLevelCount;
    }

    /**
     * Finds the smallest mix of this level's own properties and of its children marked above 1
     * that still reaches bestCount. For each size from 1 upward, the level is released, its marker
     * is restored, and the combination's properties are set and its children appended. It does
     * nothing when level capture is off.
     */
    private void applyLevels(UiNode level) {
        if(!levelsEnabled){
            return;
        }
        
        List properties = new ArrayList();

        for (UiNode child: level.getChildren()) {
            if (child.containsProperty(LEVEL_PROPERTY)
                    && !child.getPropertyValue(LEVEL_PROPERTY).equals(LEVEL_1)) {
                // look for any sub element with nesecityLevels
                // and add it to properties list
                properties.add(child);
            }
        }

        NodeProperty nesecityLevel = null;
        for (NodeProperty property : level.getProperties(NameFilter.ANY)) {
            if (property.getType().equals(LEVEL_PROPERTY)) {
                nesecityLevel = property;
            } else {
                properties.add(property);
            }
        }

        Permutations permutations = new Permutations(new ArrayList(
                properties));

        boolean permutationFound = false; // to break in multi loop
        for (int i = 1; i <= permutations.size; i++) {
            List<Set> combinations = permutations.combinations(i);
            for (Set combination : combinations) {
                    // init level purging all
                    level.getHandlerClass();
                    level.release();
                    level.setProperty(nesecityLevel.getType(), nesecityLevel);
                    for (Object object : combination) {
                        if (object instanceof NodeProperty) {
                            level.setProperty(((NodeProperty) object).getType(), (NodeProperty) object);
                        } else if (object instanceof UiNode){
                            level.appendChild((UiNode) object);
                        }
                    }
                    // The first combination that reaches bestCount is kept; if none does, the
                    // level keeps the last combination tried.
                    if (countMatches() == bestCount) {
                        permutationFound = true;
                        break;
                    }
                }
        
            if (permutationFound) {
                return;
            }
        }
    }

    private void placeholder() {

    }

    /**
     * Get the number of UiNode objects that will be matched by the computed
     * xpath.
     *
     * @return The number of matches for the x-path, or {@link Integer#MAX_VALUE}
     */
    public int getMatchCount() {
        return bestCount;
    }

    /**
     * The number of milliseconds taken to identify the best suitable unique
     * xpath
     * 
     * @return the time duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Get any exception asserted during the fit.
     *
     * @return Any exception asserted on processing, or null if there wasn't one.
     */
    public Exception getError() {
        return error;
    }

    private int countMatches() {
        // Every call counts as one iteration; the counts of nested generators are added in by the
        // parent step.
        iterationCount++;
        // find matches count to current level
        try {
            xpath = "//*" + (new XPathBuilder(rootElement, currentElement)).getXPath();
        } catch (Exception e) {
           _log.error(e);
        }
        
        Set<UiNode> matches = findMatches();
        // Any count not below bestCount counts as no progress; bestCount itself is updated by the
        // callers, not here.
        if (matches.size() < bestCount) {
            noProgressCount = 0; // reset no progress count
        } else if (matches.size() >= bestCount) {
            // this is no progress
            noProgressCount++;
        }
        
        // Every candidate must select at least one element and must include the original element;
        // otherwise a RuntimeException aborts the search.
        if (matches.size() > 0 && !matches.contains(originalElement)) {
            throw new RuntimeException(
                    "Unexpected: Current XPath doesn't match original element: "
                            + xpath);
        }
        
        if (matches.size() < 1) {
            throw new RuntimeException(
                    "Unexpected: Current XPath doesn't match any element: "
                            + xpath);
        }
        
        // The counter is cleared before throwing; with the default limit of 1000, the 1001st count
        // in a row without improvement aborts.
        if (noProgressCount > noProgressLimit) {
            noProgressCount = 0;

            throw new RuntimeException("Too many iterations with no progress ("
                    + noProgressLimit + ")."
                    + "\nPlease contact "
                    + ProjectModel.getSupportEmail()
                    + " for a solution to this problem.");

        }
        
        return matches.size();
    }

    private Set<UiNode> findMatches() {
        final UiNode[] elements;

        try {
            // Evaluated with children included and skipHidden off, so results are not sorted, and
            // duplicates collapse in the set.
            elements = ElementFinder.getInstance().evaluateXPath(xpath, searchRoot,true, false);
        } catch (Exception e) {
            throw e;
        }

        Set<UiNode> result = new HashSet<UiNode>();
        for (UiNode node : elements) {
            result.add(node);
        }
        // Stored so that the parent step in searchLevel can see which nodes the latest expression
        // hit.
        matchedElements = result;
        return result;
    }

    /**
     * The xpath computed by this object
     *
     * @return The computed xpath
     */
    public String getXPath() {
        return xpath;
    }
    
    public int getIterations(){
        return iterationCount;
    }
}
