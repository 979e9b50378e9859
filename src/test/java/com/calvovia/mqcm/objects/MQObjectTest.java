/*
 * Writes small XML configurations and checks what MQObject.checkQM reads from them: the defaults,
 * the messages for broken rules, a DTD violation and a missing file.
 */
package com.calvovia.mqcm.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvovia.mqcm.StandIn;

import java.io.IOException;

import org.jdom.JDOMException;
import org.junit.Test;

/*******************************************************************************
* MQObjectTest : the configuration read through MQXml and its DTD, checked by
* MQObject.checkQM.
*******************************************************************************/
public class MQObjectTest
{
   @Test
   public void goodFileIsReadWithItsDefaults() throws Exception
   {
      // RefreshRate "x" is not a number and falls back to 60. Because MonitorChannelName is
      // missing, the mask defaults to "*" and userID stays null.
      MQObject qm = new MQObject(StandIn.config("good.xml",
            "<QMgrName>QM1</QMgrName><Port>1414</Port><Hostname>localhost</Hostname>" +
            "<ChannelName>DEV.APP.SVRCONN</ChannelName><RefreshRate>x</RefreshRate>"));
      qm.checkQM();
      assertEquals("QM1", qm.qMgrName);
      assertEquals("localhost", qm.hostname);
      assertEquals(1414, qm.port);
      assertEquals("DEV.APP.SVRCONN", qm.channelName);
      assertEquals("*", qm.monitorChlName);
      assertEquals(60, qm.refreshRate);
      assertEquals(null, qm.userID);
   }


   @Test
   public void brokenRulesAreRefused() throws Exception
   {
      String client = "<Hostname>h</Hostname><Port>1414</Port><ChannelName>C</ChannelName>";
      // Each case pairs the tags with the exact IllegalArgumentException message, and each is
      // written to its own rule<i>.xml file.
      String[][] cases = {
         {"<Port>1414</Port>", "Missing a required XML tag: QMgrName within MQ"},
         {"<QMgrName>QM1</QMgrName><MonitorChannelName/>", "MonitorChannelName tag cannot be blank."},
         {"<QMgrName>QM1</QMgrName><Password>p</Password>", "Cannot have a Password without a UserID: UserID within MQ"},
         {"<QMgrName>QM1</QMgrName><Port>1414</Port><ChannelName>C</ChannelName>", "Missing the XML tag: Hostname within MQ."},
         {"<QMgrName>QM1</QMgrName><Hostname>h</Hostname><Port>1414</Port>", "Missing the XML tag: ChannelName within MQ."},
         {"<QMgrName>QM1</QMgrName><Hostname>h</Hostname><Port>x</Port><ChannelName>C</ChannelName>", "Missing the XML tag: Port within MQ."},
         {"<QMgrName>QM1</QMgrName><CCDTFile>pom.xml</CCDTFile>" + client,
          "The user cannot specify both channelname/hostname/port and CCDTFile.  Please specify only one method of connecting to the remote queue manager."},
         {"<QMgrName>QM1</QMgrName><CCDTFile>none.json</CCDTFile>", "Error: The CCDT file does not exists : none.json"},
      };
      for (int i = 0; i < cases.length; i++)
      {
         try
         {
            // checkQM must throw. fail is reached only when a case is accepted.
            new MQObject(StandIn.config("rule" + i + ".xml", cases[i][0])).checkQM();
            fail("accepted: " + cases[i][0]);
         }
         catch (IllegalArgumentException e)
         {
            // The Port "x" case reports the Port tag as missing, because a value that is not a
            // number counts as absent.
            assertEquals(cases[i][1], e.getMessage());
         }
      }
   }


   @Test(expected = JDOMException.class)
   public void fileThatBreaksTheDtdIsRefused() throws Exception
   {
      // Queue is not an element the DTD allows, so parsing fails with a JDOMException before any
      // rule is checked.
      new MQObject(StandIn.config("dtd.xml", "<QMgrName>QM1</QMgrName><Queue>Q</Queue>")).checkQM();
   }


   @Test(expected = IOException.class)
   public void missingFileIsRefused() throws Exception
   {
      // MQXml prefixes names with "mq/", so the "../" prefix points back into target/standin,
      // where no missing.xml exists.
      new MQObject("../target/standin/missing.xml").checkQM();
   }
}
