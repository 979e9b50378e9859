/*
 * Shows channel status rows from an MQ queue manager in a Swing table window. The constructor
 * reads the config file named on the command line (default mq.xml) through MQObject and checks it.
 * It then starts a PCFChlStatus listener, handing it this window and the label bundle. Each
 * updateTable call brings a new row list: the first builds the model, table and scroll pane, and
 * later calls swap the rows on the event dispatch thread and restore the selection.
 * componentResized keeps the frame at or above the minimum size, and dismiss stops the listener
 * before disposing the window.
 */
package com.calvovia.mqcm;

import com.calvovia.mqcm.models.MQChannelStatusModel;
import com.calvovia.mqcm.mq.PCFChlStatus;
import com.calvovia.mqcm.objects.CWConstants;
import com.calvovia.mqcm.objects.MQObject;
import com.calvovia.mqcm.renderers.RenderRedYellow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.JDOMException;

/*******************************************************************************
* MQCM : Main window capture loop
* 
*******************************************************************************/
public class MQCM extends JFrame implements ComponentListener
{
   /**
    * Shown in the startup title; updateTable replaces that title with the queue manager name and
    * refresh time.
    */
   static final String VERSION = "1.2.0";

   private JScrollPane jSp = null;
   private PCFChlStatus pcs = null;
   private MQChannelStatusModel mcsm = null;
   private JTable table = null;
   private String qMgrName = "";
   /**
    * Selected row and column saved by updateTable before each refresh; -1 is what JTable reports
    * when nothing is selected.
    */
   private int rowPtr = -1;
   private int columnPtr = -1;
   /**
    * Loaded when the instance is created; a missing bundle or key throws MissingResourceException,
    * so every key used below must exist.
    */
   private ResourceBundle labels = ResourceBundle.getBundle("com.calvovia.mqcm.lang/Lang", Locale.getDefault());


   /**
    * Application entry point
    * 
    * @param args
    */
   public static void main(String args[])
   {
     // With no argument, a relative "mq.xml" is used, so it is resolved against the working
     // directory.
     if (args.length == 0)
     {
        new MQCM("mq.xml");
     }
     else
     {
     	new MQCM(args[0]);
     }
   }


   /**
    * Constructor
    * 
    * @param configFileName
    */
   public MQCM(final String configFileName)
   {
      super();

      //turn off annoying bold
      UIManager.put("swing.boldMetal", Boolean.FALSE);

      // Registers this frame for its own resize events so componentResized can enforce the minimum
      // size.
      this.addComponentListener(this);

      this.setSize(CWConstants.MIN_WIDTH, CWConstants.MIN_HEIGHT);
      this.getContentPane().setLayout(new GridBagLayout());
      
      // Closing the window goes through dismiss so the listener is stopped before the frame is
      // disposed.
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent event)
         {
            MQCM.this.dismiss();
         }
      });

      boolean linuxPlatform = false;

      String osname = System.getProperty("os.name").toLowerCase();
      if (osname.startsWith("linux"))
      {
         linuxPlatform = true;
      }

      // The system look and feel is applied everywhere except Linux, where the default Metal theme
      // (bold fonts off above) stays.
      if (!linuxPlatform)
      {
         try
         {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         }
         catch (Exception e)
         {
            // Nothing to do, can't set the LAF, so don't bother doing anything about it
         }
      }

      setTitle(labels.getString("mqcm.name") + " v" + VERSION);

      setIconImage(new ImageIcon(MQCM.class.getResource("images/mqcm32.gif")).getImage());

      // The frame is shown before the config is loaded, so the error dialogs below appear over a
      // visible parent.
      setVisible(true);
      validate();

      MQObject object = new MQObject(configFileName);

      try
      {
         // checkQM may throw any of the three exceptions caught below; each one shows its message
         // and closes the window, and pcs is still null then, which dismiss tolerates.
         object.checkQM();

         qMgrName = object.qMgrName;

         // start the pcf listener
         pcs = new PCFChlStatus(object, this, labels);
         // The listener starts only after checkQM succeeded and qMgrName is set for the title.
         pcs.start();
      }
      catch (IOException ioe)
      {
         JOptionPane.showMessageDialog(MQCM.this, ioe.getLocalizedMessage(),
         							   labels.getString("popup.error"),
                                       JOptionPane.ERROR_MESSAGE);
         dismiss();
      }
      catch (JDOMException jdome)
      {
         JOptionPane.showMessageDialog(MQCM.this, jdome.getLocalizedMessage(),
         							   labels.getString("popup.error"),
                                       JOptionPane.ERROR_MESSAGE);
         dismiss();
      }
      catch (IllegalArgumentException iae)
      {
         JOptionPane.showMessageDialog(MQCM.this, iae.getLocalizedMessage(),
         							   labels.getString("popup.error"),
                                       JOptionPane.ERROR_MESSAGE);
         dismiss();
      }
   }
   

   /**
    * Size out the columns of the table
    */
   private void sizeOutColumns()
   {
      // Requires table to exist with at least columnWidth.length columns (the model has 16), or
      // getColumn throws.
      TableColumnModel tcm = table.getColumnModel();

      DefaultTableCellRenderer r1 = new DefaultTableCellRenderer()
      {
         public void setValue(Object value)
         {
            super.setValue(value);
         }
      };
      r1.setHorizontalAlignment(SwingConstants.LEFT);

      DefaultTableCellRenderer r2 = new DefaultTableCellRenderer()
      {
         public void setValue(Object value)
         {
            super.setValue(value);
         }
      };
      r2.setHorizontalAlignment(SwingConstants.CENTER);

      RenderRedYellow rry = new RenderRedYellow(labels);

      for (int i = 0; i < CWConstants.columnWidth.length; i++)
      {
         TableColumn tc = tcm.getColumn(i);
         // Preferred and maximum width are both set to the configured value, and with
         // AUTO_RESIZE_OFF a column cannot be widened past it.
         tc.setPreferredWidth(CWConstants.columnWidth[i]);
         tc.setMaxWidth(CWConstants.columnWidth[i]);

         // Set the cell renderer alignment for the column
         if (i == 0) // The channel name
         {
            tc.setCellRenderer(r1);
         }
         else if (i == 2) // The status
         {
            // Columns 2 and 13 share one RenderRedYellow instance; column 0 is left-aligned and
            // all other columns centred.
            tc.setCellRenderer(rry);
         }
         else if (i == 13) // The MCA status
         {
            tc.setCellRenderer(rry);
         }
         else
         {
            tc.setCellRenderer(r2);
         }
      }

      tcm = null;
      r1 = null;
      r2 = null;
   }


   /**
    * It will update the table with the MQChannelStatusModel.
    * 
    * @param data the Arraylist that holds the results of the PCF commands.
    */
   public void updateTable(ArrayList<Object> data)
   {
   	  GridBagConstraints gbc = new GridBagConstraints();
   	  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

      if (table != null)
      {
      	 // Selection is captured before the data changes, because fireTableDataChanged clears it.
      	 rowPtr = table.getSelectedRow();
      	 columnPtr = table.getSelectedColumn();
      }

   	  // A null model marks the first call, which builds the whole view; later calls only swap
   	  // rows.
   	  if (mcsm == null)
   	  {
   	     // this is the first fetch.
   	  	 mcsm = new MQChannelStatusModel(data, labels);
   	  	 table = new JTable(mcsm);

   	  	 table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         table.getTableHeader().setReorderingAllowed(false);

   	  	 jSp = new JScrollPane(table);

         gbc.anchor = GridBagConstraints.CENTER;
         gbc.fill = GridBagConstraints.BOTH;
         gbc.weightx = 1;
         gbc.weighty = 1;
         gbc.insets = new Insets(0, 0, 0, 0);
         gbc.gridx = 0;
         gbc.gridy = 0;

         gbc.gridwidth = 1;
         gbc.gridheight = 100;

         getContentPane().add(jSp, gbc);

         // Centres header text by changing the table header's shared default renderer.
         DefaultTableCellRenderer r = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
         r.setHorizontalAlignment(SwingConstants.CENTER);

         // size out the columns
         sizeOutColumns();

         // Shown again so the newly added scroll pane is laid out.
         setVisible(true);

         repaint();
      	}
      	else
      	{
      	   // The row swap, the change event and the selection restore are posted to the event
      	   // dispatch thread.
           SwingUtilities.invokeLater(new Runnable()
           {
              public void run()
              {
                  mcsm.setTableData(data);
                  mcsm.fireTableDataChanged();
                  if (rowPtr != -1)
                  {
                  	 // Restores the selection only if that row still exists; for example, if row 5
                  	 // was selected and the new data has 3 rows, nothing is reselected.
                  	 if (table.getRowCount() > rowPtr)
                  	 {
                      	table.changeSelection(rowPtr, columnPtr, false, false);
                  	 }
                  }
              }
           });
      	}

     // Retitled on every call with the local time in HH:mm:ss, so the title shows when the data
     // last arrived.
     setTitle(labels.getString("mqcm.name") + " : " + qMgrName +
     	              " : " + labels.getString("popup.title.lastupdateat") +
     	              " " + sdf.format(new Date()));
   }


   /* (non-Javadoc)
    * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
    */
   public void componentResized(ComponentEvent e)
   {
      int w = this.getWidth();
      int h = this.getHeight();
      boolean doResize = false;

      // Each dimension is clamped independently; setSize is called only when one was below its
      // minimum. The resize event it triggers then finds nothing to change, so it does not loop.
      if (w < CWConstants.MIN_WIDTH)
      {
         w = CWConstants.MIN_WIDTH;
         doResize = true;
      }
      if (h < CWConstants.MIN_HEIGHT)
      {
         h = CWConstants.MIN_HEIGHT;
         doResize = true;
      }

      if (doResize)
      {
         this.setSize(w, h);
      }
   }


   /* (non-Javadoc)
    * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
    */
   public void componentMoved(ComponentEvent e)
   {
      // doing nothing
   }
   

   /* (non-Javadoc)
    * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
    */
   public void componentShown(ComponentEvent e)
   {
      // doing nothing
   }
   

   /* (non-Javadoc)
    * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
    */
   public void componentHidden(ComponentEvent e)
   {
      // doing nothing
   }


   /**
    * Clean up and shutdown the program
    */
   void dismiss()
   {
      if (pcs != null)
      {
         // stopPlease asks the listener to stop, and interrupt wakes it if it is blocked or
         // sleeping.
         pcs.stopPlease();
         pcs.interrupt();
      }

      setVisible(false);
   
      try
      {
         // Pauses 300 ms after hiding and before dispose; an interrupt only shortens the wait.
         Thread.sleep(300);
      }
      catch (InterruptedException ie)
      {
         // doing nothing
      }

      dispose();
   }
}
