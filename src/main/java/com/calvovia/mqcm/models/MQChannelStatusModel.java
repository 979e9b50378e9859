/*
 * Presents a list of Object[] rows as a 16-column Swing table model with localized headers. Each
 * row array holds one cell per column in header order. setTableData replaces the list and empties
 * the previous one without firing any event, so the caller must fire fireTableDataChanged
 * afterwards.
 */
package com.calvovia.mqcm.models;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/*******************************************************************************
* MQChannelStatusModel
* 
*******************************************************************************/
public class MQChannelStatusModel extends AbstractTableModel 
{
   /**
    * Each element must be an Object[] with at least 16 entries, or the cast or index in getValueAt
    * fails.
    */
   private ArrayList<Object> tableData;

   private String[]columnNames = new String[16];
   

   /**
    * Constructor
    * 
    * @param data
    * @param labels
    */
   public MQChannelStatusModel(ArrayList<Object> data, ResourceBundle labels)
   {
      // The caller's list is kept by reference, so the caller's later changes show in the table.
      tableData = data;
    
      columnNames[0] = labels.getString("table.column.header.channelname");
      columnNames[1] = labels.getString("table.column.header.connectionname");
      columnNames[2] = labels.getString("table.column.header.status");
      columnNames[3] = labels.getString("table.column.header.substate");
      columnNames[4] = labels.getString("table.column.header.messages");
      columnNames[5] = labels.getString("table.column.header.lastmsgdate");
      columnNames[6] = labels.getString("table.column.header.lastmsgtime");
      columnNames[7] = labels.getString("table.column.header.bytessent");
      columnNames[8] = labels.getString("table.column.header.bytesreceived");
      columnNames[9] = labels.getString("table.column.header.bufferssent");
      columnNames[10] = labels.getString("table.column.header.buffersreceived");
      columnNames[11] = labels.getString("table.column.header.startdate");
      columnNames[12] = labels.getString("table.column.header.starttime");
      columnNames[13] = labels.getString("table.column.header.mcastatus");
      columnNames[14] = labels.getString("table.column.header.mcauserid");
      columnNames[15] = labels.getString("table.column.header.mcajobname");
   }


   /* Methods that need to be implemented (or the model will not function properly) */

   public int getRowCount()
   {
      return tableData.size();
   }
    
    
   public int getColumnCount()
   {
      return columnNames.length;
   }
    
    
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      // Indexes past the last row or column give null instead of an exception.
      if (rowIndex >= tableData.size())
      {
         return null;
      }

      if (columnIndex >= columnNames.length)
      {
         return null;
      }

      Object[] rowData = (Object[])tableData.get(rowIndex);
      return rowData[columnIndex];
   }


   public Object[] getRowData(int rowIndex)
   {
      if (rowIndex < tableData.size())
      {
         // Returns the stored array itself, so writing into it changes the table contents.
         return (Object[])tableData.get(rowIndex);
      }
      else
      {
         return null;
      }
   }

   /* Methods that can be overridden to provide features beyond the basic functionality of the model */

   public String getColumnName(int columnIndex)
   {
      // There is no bounds check here, unlike getValueAt; an index of 16 or more throws.
      return columnNames[columnIndex];
   }


   public void setTableData(ArrayList<Object> data)
   {
      ArrayList<Object> oldData = tableData;
      tableData = data;
   	  // The previous list is cleared after the swap, so anyone still holding it sees it empty.
   	  oldData.clear();
   	  oldData = null;
   }
}
