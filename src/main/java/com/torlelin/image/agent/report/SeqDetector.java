/*
 * Matches a fixed sequence of tokens incrementally, reporting each complete repetition. main
 * demonstrates another approach: it encodes tokens as short codes and brackets runs of a repeated
 * token using a regular expression.
 */
package com.torlelin.image.agent.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Range;

/**
 * Detects the cyclical repetition of a sequence of elements
 * 
 * a b c a b c
 *
 */
public class SeqDetector<T> {
  private List<T> expected = Lists.newArrayList();
  private List<T> matched = Lists.newArrayList();
  
  private SeqDetector(final T ... args) {
    this.expected = Arrays.asList(args);
  }
  
  public static <T> SeqDetector<T> of(final T ... args) {
    return new SeqDetector<T>(args);
  }
  
  /**
   * A token that breaks the partial match clears it and is then tried as the start of a new match.
   * For expected a b c, the input a a b c returns true on c. A complete match also clears the
   * progress, so each repetition must be matched again from its first token.
   */
  boolean add(final T token) {
    if (!token.equals(expected.get(matched.size()))) {
      matched.clear();
    }
    if (token.equals(expected.get(matched.size()))) {
      matched.add(token);
      if (expected.size() == matched.size()) {
        matched.clear();
        return true;
      }
    }
    return false;
  }
  
  public int length() {
    return expected.size();
  }
  
  static Map<String, String> tokenCodes = new ImmutableMap.Builder<String, String>()
      .put("find", "1")
      .put("context", "2")
      .put("startActivity", "3")
      .build();
  
  private static String encode(final List<String> toks) {
    // Each token becomes its code followed by an apostrophe, e.g. [find, context] gives "1'2'".
    // Counting apostrophes before a position then gives its token index.
    return toks.stream()
        .map(t -> tokenCodes.get(t) + "'")
      .collect(Collectors.joining());
  }
  
  /**
   * The tokens encode to "1'1'1'2'1'3'1'1'", and the pattern matches runs of two or more finds.
   * The first run spans characters 0 to 6, giving token range 0..2; the second spans 12 to 16,
   * giving range 6..7. Groups are inserted from the last range backwards, so earlier indexes stay
   * valid. The result is startGroup find find find endGroup context find startActivity startGroup
   * find find endGroup.
   */
  public static void main(final String[] args) {
    List<String> toks = new ArrayList<String>(Arrays.asList("find", "find", "find", "context", "find", "startActivity", "find", "find"));
    String query = encode(toks);
    String match = String.format("(%s){2,}", encode(Arrays.asList("find")));
    Matcher mEncoded = Pattern.compile(match).matcher(query);
    List<Range<Integer>> positions = new ArrayList<>();
    
    while (mEncoded.find()) {
      int beginRange = StringUtils.countMatches(query.substring(0, mEncoded.start()), "'");
      int endRange = StringUtils.countMatches(query.substring(0, mEncoded.end() - 1), "'");
      positions.add(Range.between(beginRange, endRange));
    }
    for (int i = positions.size() - 1; i >= 0; i--) {
      Range<Integer> r = positions.get(i);
      toks.add(r.getMaximum() + 1, "endGroup");
      toks.add((int) r.getMinimum(), "startGroup");
    }
  }
}
