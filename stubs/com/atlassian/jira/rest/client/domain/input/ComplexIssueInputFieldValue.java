// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): a field value sent as a JSON object, such as {"name": ...}.
package com.atlassian.jira.rest.client.domain.input;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexIssueInputFieldValue {
   private final Map<String, Object> values;

   public ComplexIssueInputFieldValue( Map<String, Object> values ) {
      this.values = values;
   }

   public static ComplexIssueInputFieldValue with( String key, Object value ) {
      Map<String, Object> values = new LinkedHashMap<>();
      values.put( key, value );
      return new ComplexIssueInputFieldValue( values );
   }

   public Map<String, Object> getValuesMap() {
      return values;
   }
}
