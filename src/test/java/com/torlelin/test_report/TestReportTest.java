package com.torlelin.test_report;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The steps of TestReport.main, written into a folder of the test's choosing: the page lists the
 * test's name, its parameters and every step with its number, command and result.
 */
public class TestReportTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void reportListsTheSteps() throws Exception {
      Map<String, String> testParameters = new HashMap<String, String>();
      testParameters.put( "sessionId", "mySessionId" );
      TestReport testReport = new TestReport( "testName123", testParameters, folder.getRoot().getPath(), null );
      testReport.startTest();
      Map<String, Object> res = new HashMap<String, Object>();
      res.put( "intObject", 2 );
      long now = System.currentTimeMillis();
      TestStep step1 = new TestStep( testReport, null, now, now + 1000, "commandName1", null, res, true, null, null );
      new TestStep( testReport, step1, now, now + 555, "command1.1", null, null, false, null, null );
      new TestStep( testReport, null, now, now + 2345, "commandName2", null, null, false, new RuntimeException( "sample exception" ), null );
      testReport.endTest();

      String html = new String( Files.readAllBytes( new File( testReport.generateReport() ).toPath() ), StandardCharsets.UTF_8 );
      assertTrue( html, html.contains( "<h1>testName123</h1>" ) && html.contains( "<td>sessionId</td><td>mySessionId</td>" ) );
      assertTrue( html, html.contains( "<td>1</td><td>commandName1</td><td>Passed</td>" ) );
      assertTrue( html, html.contains( "<td>1.1</td><td>command1.1</td><td>Failed</td>" ) );
      assertTrue( html, html.contains( "<td>2</td><td>commandName2</td><td>Failed</td>" ) );
   }
}
