// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): builds the fields of an issue to create.
package com.atlassian.jira.rest.client.domain.input;

import com.atlassian.jira.rest.client.domain.BasicIssueType;
import com.atlassian.jira.rest.client.domain.BasicProject;
import com.atlassian.jira.rest.client.domain.IssueFieldId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class IssueInputBuilder {
   private final Map<String, Object> fields = new LinkedHashMap<>();

   public IssueInputBuilder( BasicProject project, BasicIssueType issueType ) {
      setProjectKey( project.getKey() );
      setIssueTypeId( issueType.getId() );
   }

   public IssueInputBuilder setFieldValue( String id, Object value ) {
      fields.put( id, value );
      return this;
   }

   private IssueInputBuilder setNamed( IssueFieldId field, Iterable<String> names ) {
      List<ComplexIssueInputFieldValue> values = new ArrayList<>();
      for ( String name : names ) {
         values.add( ComplexIssueInputFieldValue.with( "name", name ) );
      }
      return setFieldValue( field.id, values );
   }

   public IssueInputBuilder setProjectKey( String key ) {
      return setFieldValue( IssueFieldId.PROJECT_FIELD.id, ComplexIssueInputFieldValue.with( "key", key ) );
   }

   public IssueInputBuilder setIssueTypeId( Long id ) {
      return setFieldValue( IssueFieldId.ISSUE_TYPE_FIELD.id, ComplexIssueInputFieldValue.with( "id", String.valueOf( id ) ) );
   }

   public IssueInputBuilder setPriorityId( Long id ) {
      return setFieldValue( IssueFieldId.PRIORITY_FIELD.id, ComplexIssueInputFieldValue.with( "id", String.valueOf( id ) ) );
   }

   public IssueInputBuilder setSummary( String summary ) {
      return setFieldValue( IssueFieldId.SUMMARY_FIELD.id, summary );
   }

   public IssueInputBuilder setDescription( String description ) {
      return setFieldValue( IssueFieldId.DESCRIPTION_FIELD.id, description );
   }

   public IssueInputBuilder setAssigneeName( String name ) {
      return setFieldValue( IssueFieldId.ASSIGNEE_FIELD.id, ComplexIssueInputFieldValue.with( "name", name ) );
   }

   public IssueInputBuilder setDueDate( DateTime date ) {
      return setFieldValue( IssueFieldId.DUE_DATE_FIELD.id, date );
   }

   public IssueInputBuilder setAffectedVersionsNames( Iterable<String> names ) {
      return setNamed( IssueFieldId.AFFECTS_VERSIONS_FIELD, names );
   }

   public IssueInputBuilder setFixVersionsNames( Iterable<String> names ) {
      return setNamed( IssueFieldId.FIX_VERSIONS_FIELD, names );
   }

   public IssueInputBuilder setComponentsNames( Iterable<String> names ) {
      return setNamed( IssueFieldId.COMPONENTS_FIELD, names );
   }

   public IssueInput build() {
      return new IssueInput( new LinkedHashMap<>( fields ) );
   }
}
