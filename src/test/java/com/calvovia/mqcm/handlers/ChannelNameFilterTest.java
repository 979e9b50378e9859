/*
 * Checks which channel names a ChannelNameFilter accepts for each mask: a "*" at the start, middle
 * or end, several masks joined by ";", a mask with no "*", and an empty mask.
 */
package com.calvovia.mqcm.handlers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/*******************************************************************************
* ChannelNameFilterTest : the MonitorChannelName rules.
*******************************************************************************/
public class ChannelNameFilterTest
{
   @Test
   public void masksAcceptTheirNames()
   {
      check("*", "ANY.NAME", true);
      check("TO.*", "TO.QM2", true);
      check("TO.*", "FROM.QM2", false);
      check("*.SVRCONN", "DEV.APP.SVRCONN", true);
      check("*.SVRCONN", "TO.QM2", false);
      check("TO.*.QM2", "TO.X.QM2", true);
      check("TO.*.QM2", "TO.X.QM3", false);
      // With ";" between masks, a name is accepted when any one of the masks matches it.
      check("A*;B*", "B1", true);
      check("A*;B*", "C1", false);
      // A mask without "*" still accepts "TO.QM2", so a bare mask also matches names that begin
      // with it.
      check("TO", "TO.QM2", true);
      // An empty mask accepts no name.
      check("", "TO.QM2", false);
   }


   private static void check(String mask, String name, boolean accepted)
   {
      assertEquals(mask + " / " + name, accepted, new ChannelNameFilter(mask).accept(name));
   }
}
