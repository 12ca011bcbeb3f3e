/*
 * Parses property-list text into an NSDictionary and compares two such dictionaries by logging and
 * printing their differing keys and values. It also searches a dictionary tree by key name. A
 * search flattens the nested dictionaries into one map keyed by key name and depth, keeps the
 * entries whose name matches, and then, according to BoundsMode, returns all of them or narrows
 * them to the shallowest or the deepest one.
 */
package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public final class PlistUtils {

    private PlistUtils() {
    }

    private static Logger _log = Logger.getLogger(PlistUtils.class);

    public static NSDictionary parsePlist(String content) {
        NSDictionary rootDict = null;

        try {
            // Bytes come from the platform default charset. When the root holds a "files" entry,
            // that nested dictionary replaces the root, and parse errors and failed casts are
            // rethrown as RuntimeException.
            rootDict = (NSDictionary) PropertyListParser.parse(content.getBytes());
            if (rootDict.objectForKey("files") != null)
                rootDict = (NSDictionary) rootDict.objectForKey("files");

        } catch (Exception e) {
            throw new RuntimeException("Could not parse NSDictionary", e);
        }
        return rootDict;
    }

    public static void comparePlistContents(String srcFilePath, String targetFilePath, String srcContent, String trgContent) {
        NSDictionary src = parsePlist(srcContent);
        NSDictionary trg = parsePlist(trgContent);
        comparePlistDictionaries(srcFilePath, targetFilePath, src, trg);
    }

    public static void comparePlistFiles(File src, File trg, NSDictionary srcDictionary, NSDictionary trgDictionary) {
        comparePlistDictionaries(src.getAbsolutePath(), trg.getAbsolutePath(), srcDictionary, trgDictionary);
    }

    private static void comparePlistDictionaries(String srcFilePath, String targetFilePath, NSDictionary srcDictionary, NSDictionary trgDictionary) {

        // A null dictionary, or a null or empty path, fails fast with InternalException before
        // anything is logged.
        if (srcDictionary == null || trgDictionary == null || srcFilePath == null || srcFilePath.isEmpty() || targetFilePath == null || targetFilePath.isEmpty())
            throw new InternalException(null, "Params are null or empty", InternalException.INTERNAL_ERROR);


        String firstFileLog = "compare plists: " + srcFilePath + "  and: " + targetFilePath;
        _log.debug(firstFileLog);

        Set<String> srcKeys = new HashSet<String>(Arrays.asList(srcDictionary.allKeys()));
        Set<String> targetKeys = new HashSet<String>(Arrays.asList(trgDictionary.allKeys()));

        if (!targetKeys.containsAll(srcKeys)) {
            List<String> diff = new LinkedList<>(srcKeys);
            diff.removeAll(targetKeys);
            // Turns the list text into one key per line: [a, b] loses its brackets and its comma
            // becomes a line break, leaving " b" with a leading space.
            String str = diff.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            firstFileLog = "Extra keys in " + srcFilePath + ": " + str;
            _log.debug(firstFileLog);
            System.out.println(firstFileLog);
        }

        if (!srcKeys.containsAll(targetKeys)) {
            List<String> diff = new LinkedList<String>(targetKeys);
            diff.removeAll(srcKeys);
            String str = diff.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            firstFileLog = "Extra keys in " + targetFilePath + ": " + str;
            _log.debug(firstFileLog);
            System.out.println(firstFileLog);
        }


        // Visits only the keys present in both dictionaries, and logs and prints each unequal pair
        // with both values in display form.
        for (String srcKey : targetKeys) {
            if (srcKeys.contains(srcKey)) {
                NSObject srcKeyValue = srcDictionary.objectForKey(srcKey);
                NSObject targetKeyValue = trgDictionary.objectForKey(srcKey);

                if (!srcKeyValue.equals(targetKeyValue)) {
                    firstFileLog = "\n********\nkey: " + srcKey + "\n" + srcFilePath + ": " + toDisplayString(srcKeyValue)
                            + "\n" + targetFilePath + ": " + toDisplayString(targetKeyValue);
                    _log.debug(firstFileLog);
                    System.out.println(firstFileLog);
                } else if (srcKeyValue instanceof NSDictionary) {
                    comparePlistDictionaries(srcFilePath, targetFilePath, (NSDictionary) srcKeyValue, (NSDictionary) targetKeyValue);
                }
            }
        }
    }


    /**
     * Validates its arguments, then scans the flattened tree for entries whose name equals the
     * given key, pairing each value with its depth, where 0 is the top level. The scan follows
     * HashMap order, so results under BoundsMode.All come back unordered.
     */
    public static ArrayList<Pair<NSObject, Integer>> findEntriesByKey(NSDictionary dictionary, String bundleIdentifierKey, BoundsMode mode) {
        if (dictionary == null)
            throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
        if (bundleIdentifierKey == null || bundleIdentifierKey.isEmpty())
            throw new InternalException(null, "Key is null or empty", InternalException.INTERNAL_ERROR);

        ArrayList<Pair<NSObject, Integer>> result = new ArrayList<>();
        Map<Pair<String, Integer>, NSObject> dicts = flatten(dictionary);

        for (Pair<String, Integer> key : dicts.keySet()) {
            if (key.getLeft().equals(bundleIdentifierKey)) {
                result.add(ImmutablePair.of(dicts.get(key), key.getRight()));
            }
        }

        return filterByLevel(result, mode);
    }

    /**
     * Sorts by ascending depth, so Max picks the shallowest match and Min the deepest; with depths
     * 0 and 2, Max returns the depth-0 entry. Any mode other than All, Max or Min throws.
     */
    private static ArrayList<Pair<NSObject, Integer>> filterByLevel(ArrayList<Pair<NSObject, Integer>> list, BoundsMode mode) {
        if (mode == BoundsMode.All || list.size() == 0) return list;

        list.sort((pair1, pair2) -> pair1.getRight() > pair2.getRight() ? 1 : -1);
        ArrayList<Pair<NSObject, Integer>> res = new ArrayList<>();

        switch (mode) {
            case Max:
                res.add(list.get(0));
                break;
            case Min:
                res.add(list.get(list.size() - 1));
                break;
            default:
                throw new IllegalStateException();
        }

        return res;
    }

    /**
     * Rejects All because only the first entry is read. Returns the value of the single chosen
     * entry, or null when no key matches.
     */
    public static NSObject findValueByKey(NSDictionary dictionary, String key, BoundsMode level) {
        if (level == BoundsMode.All)
            throw new IllegalStateException("Level musn't be All");

        ArrayList<Pair<NSObject, Integer>> pairs = findEntriesByKey(dictionary, key, level);
        NSObject res = null;
        if (pairs != null && pairs.size() > 0) {
            res = pairs.get(0).getLeft();
        }
        return res;
    }

    public static ArrayList<Pair<NSObject, Integer>> findAllEntriesByKey(NSDictionary dictionary, String key) {
        return findEntriesByKey(dictionary, key, BoundsMode.All);
    }


    private static Map<Pair<String, Integer>, NSObject> flatten(NSDictionary dictionary) {
        if (dictionary == null)
            throw new InternalException(null, "Dictionary is null", InternalException.INTERNAL_ERROR);
        return flattenWithDepth(dictionary, 0);
    }


    /**
     * Records each key at its depth and recurses into nested dictionaries with depth + 1. Entries
     * are keyed by name and depth, so same-named keys at the same depth in sibling branches
     * collapse into one entry, and the last put wins.
     */
    private static Map<Pair<String, Integer>, NSObject> flattenWithDepth(NSDictionary dictionary, int depth) {
        Map<Pair<String, Integer>, NSObject> flatedObject = new HashMap<>();
        Set<String> keySet = new HashSet<>(Arrays.asList(dictionary.allKeys()));

        for (String key : keySet) {
            NSObject value = dictionary.objectForKey(key);
            if (value instanceof NSDictionary) {
                flatedObject.putAll(flattenWithDepth((NSDictionary) value, depth + 1));
            }
            flatedObject.put(ImmutablePair.of(key, depth), value);

        }
        return flatedObject;
    }


    /**
     * NSData is shown as Base64 text and NSArray as the list form of its elements, and any other
     * object uses its own toString.
     */
    private static String toDisplayString(NSObject object) {
        if (object instanceof NSData) {
            return ((NSData) object).getBase64EncodedData();
        }
        if (object instanceof NSArray) {
            return java.util.Arrays.toString(((NSArray) object).getArray());
        }
        return object.toString();
    }

}
