package com.calvovia.mqcm;

import static org.junit.Assert.assertEquals;

import javax.swing.JOptionPane;

import org.junit.Test;

/*******************************************************************************
* CommandServerTest : no monitoring without a running command server. Its own
* JVM: the dialog stays open, since closing it ends the program.
*******************************************************************************/
public class CommandServerTest
{
   @Test
   public void stoppedCommandServerIsRefused() throws Exception
   {
      StandIn qm = new StandIn("command.server=off\n");
      try
      {
         new MQCM(StandIn.config("off.xml", qm.client()));
         JOptionPane pane = MonitorTest.waitForDialog(false);
         assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
         assertEquals("The queue manager's command server needs to be running to monitor its channels.", pane.getMessage());
      }
      finally
      {
         qm.stop();
      }
   }
}
