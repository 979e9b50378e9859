/*
 * Renders status text in table cells and checks the renderer's background: red for Stopped or
 * Stopping, yellow for Retrying, white otherwise. Only columns 2 and 13 are coloured.
 */
package com.calvovia.mqcm.renderers;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JTable;

import org.junit.Test;

/*******************************************************************************
* RenderRedYellowTest : the colours of the status and MCA status cells.
*******************************************************************************/
public class RenderRedYellowTest
{
   /**
    * The renderer needs the Lang bundle, which is loaded here from the classpath.
    */
   private final RenderRedYellow renderer = new RenderRedYellow(ResourceBundle.getBundle("com.calvovia.mqcm.lang/Lang"));
   /**
    * 16 columns, so that columns 2 and 13 exist.
    */
   private final JTable table = new JTable(1, 16);

   @Test
   public void statusCellsAreColouredByStatus()
   {
      check("Stopped", 2, Color.red);
      check("Stopping", 13, Color.red);
      check("Running", 2, Color.white);
      check("Inactive", 13, Color.white);
      check("Retrying", 2, Color.yellow);
      // "Stopped" outside a status column stays white.
      check("Stopped", 1, Color.white);
   }


   private void check(String status, int column, Color background)
   {
      renderer.getTableCellRendererComponent(table, status, false, false, 0, column);
      // The renderer returns itself as the cell component, so its own background shows the colour.
      assertEquals(status + " in " + column, background, renderer.getBackground());
   }
}
