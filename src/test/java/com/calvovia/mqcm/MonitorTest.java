/*
 * Runs MQCM end to end against a StandIn queue manager on a desktop display, then reads its
 * window, table and dialogs. One StandIn is started for the whole class and shared by every test,
 * so a test that edits its data file restores it afterwards. Each test builds a configuration with
 * StandIn.config, creates MQCM and polls the Swing components with waitForRows or waitForDialog
 * until the expected state appears. Each test closes its monitor with dismiss, so the next test
 * can find its own window and dialog.
 */
package com.calvovia.mqcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*******************************************************************************
* MonitorTest : MQCM started as main starts it, against the stand-in queue
* manager of stubs/ (needs a display: run under xvfb-run).
*******************************************************************************/
public class MonitorTest
{
   /**
    * Shared by every test in this class; a test that changes its channel file must reset it before
    * the next test reads it.
    */
   private static StandIn qm;

   @BeforeClass
   public static void start() throws Exception
   {
      // Empty settings keep the defaults, so the command server counts as running and the channels
      // come from the copied stubs/ data file.
      qm = new StandIn("");
   }

   @AfterClass
   public static void stop()
   {
      qm.stop();
   }


   @Test(timeout = 60000)
   public void monitorShowsChannelInstancesAndRefreshes() throws Exception
   {
      // A refresh rate of 1 makes the title change often enough for the selection and file-edit
      // checks to finish within the timeout.
      MQCM mqcm = new MQCM(StandIn.config("all.xml", qm.client() + "<RefreshRate>1</RefreshRate>"));
      try
      {
         assertNotNull(mqcm.getIconImage());
         // Four rows: the monitor's own live DEV.APP.SVRCONN connection, which the queue manager
         // lists first, then the three lines of the data file.
         JTable table = waitForRows(mqcm, 4);
         // Sixteen columns, one for each value a channel instance carries.
         assertEquals(16, table.getColumnCount());
         assertTrue(mqcm.getTitle().startsWith("MQ Channel Monitor : QM1 : Last update at "));
         assertEquals("DEV.APP.SVRCONN", table.getValueAt(0, 0));
         assertEquals("127.0.0.1", table.getValueAt(0, 1));
         assertEquals("Running", table.getValueAt(0, 2));
         assertEquals("TO.QM2", table.getValueAt(1, 0));
         assertEquals("Receiving", table.getValueAt(1, 3));
         // The message count arrives as an Integer, not as text.
         assertEquals(1520, table.getValueAt(1, 4));
         assertEquals("Retrying", table.getValueAt(2, 2));
         assertEquals("Stopped", table.getValueAt(3, 13));
         assertEquals("0000A1B200000003", table.getValueAt(3, 15));

         // the selected row is kept across refreshes
         table.changeSelection(2, 0, false, false);
         String title = mqcm.getTitle();
         // The title's update time changes at each refresh, which marks that a new inquiry has
         // been shown.
         while (mqcm.getTitle().equals(title))
         {
            Thread.sleep(100);
         }
         // The title can change before the table has been rebuilt, so this pause lets the refresh
         // finish before the selection is read.
         Thread.sleep(300);
         assertEquals(2, table.getSelectedRow());

         // an edit of the data file shows at the next refresh
         Files.writeString(qm.channels.toPath(), "TO.QM9, 127.0.0.1(1419), 4, 0, 0, , , 0, 0, 0, 0, , , 0, mqm, J9\n");
         // The data file is read again at each inquiry, so the next refresh shows two rows: the
         // live connection and the one line just written.
         table = waitForRows(mqcm, 2);
         assertEquals("TO.QM9", table.getValueAt(1, 0));
         // The written status value 4 is shown as "Stopping".
         assertEquals("Stopping", table.getValueAt(1, 2));

         // the window keeps its minimum size
         mqcm.setSize(600, 300);
         // 600x300 is below the minimum, and the window grows back to 800x400; this loop waits up
         // to 5 s for the height to reach 400.
         long end = System.currentTimeMillis() + 5000;
         while (mqcm.getHeight() < 400 && System.currentTimeMillis() < end)
         {
            Thread.sleep(50);
         }
         assertEquals(800, mqcm.getWidth());
         assertEquals(400, mqcm.getHeight());
      }
      finally
      {
         // This runs in finally so that a failed assertion does not leave the one-line file for
         // the other tests.
         qm.resetChannels();
         mqcm.dismiss();
      }
   }


   @Test
   public void monitorChannelNameFiltersTheRows() throws Exception
   {
      // The mask keeps only the two names ending in .QM2, so the live DEV.APP.SVRCONN row is
      // dropped.
      MQCM mqcm = new MQCM(StandIn.config("filter.xml", qm.client() + "<MonitorChannelName>*.QM2</MonitorChannelName>"));
      try
      {
         JTable table = waitForRows(mqcm, 2);
         assertEquals("TO.QM2", table.getValueAt(0, 0));
         assertEquals("FROM.QM2", table.getValueAt(1, 0));
      }
      finally
      {
         mqcm.dismiss();
      }
   }


   @Test
   public void maskThatMatchesNothingWarns() throws Exception
   {
      MQCM mqcm = new MQCM(StandIn.config("none.xml", qm.client() + "<MonitorChannelName>NOPE*</MonitorChannelName>"));
      try
      {
         // Closing the dialog here stops it from blocking the dismiss that follows.
         JOptionPane pane = waitForDialog(true);
         assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
         assertEquals("No channel status found matching 'NOPE*'", pane.getMessage());
      }
      finally
      {
         mqcm.dismiss();
      }
   }


   /** Waits for the table to hold the given number of rows, and the title to tell the update. */
   static JTable waitForRows(MQCM mqcm, int rows) throws InterruptedException
   {
      // Polls every 100 ms for up to 20 s. The title check rejects a table that was built before
      // any update.
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end)
      {
         JTable table = find(mqcm.getContentPane(), JTable.class);
         if (table != null && table.getRowCount() == rows && mqcm.getTitle().contains("Last update at"))
         {
            return table;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no table of " + rows + " rows");
   }


   /** Waits for an option pane in a dialog, closes the dialog when asked and returns the pane. */
   static JOptionPane waitForDialog(boolean close) throws InterruptedException
   {
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end)
      {
         // Takes the first showing JDialog. The pane is null when that dialog holds no
         // JOptionPane.
         for (Window w : Window.getWindows())
         {
            if (w instanceof JDialog && w.isShowing())
            {
               JOptionPane pane = find((JDialog) w, JOptionPane.class);
               if (close)
               {
                  w.dispose();
               }
               return pane;
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no dialog");
   }


   /**
    * Depth-first search that tests each component before its children and returns the first match
    * in component order, or null when there is none.
    */
   static <T> T find(Container parent, Class<T> type)
   {
      for (Component c : parent.getComponents())
      {
         if (type.isInstance(c))
         {
            return type.cast(c);
         }
         if (c instanceof Container)
         {
            T found = find((Container) c, type);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }
}
