/*
 * Matches channel names against a semicolon-separated list of patterns, each split at its last
 * asterisk into a prefix and a suffix. accept returns true as soon as any pattern matches. A
 * pattern with no asterisk acts as a prefix, so "ABC" matches "ABCD". The single text "*" accepts
 * every name, while an empty text gives zero patterns and rejects every name.
 */
package com.calvovia.mqcm.handlers;

import java.util.StringTokenizer;

public class ChannelNameFilter
{
   private String[] prefix;
   private String[] suffix;

   private boolean acceptAll = false;

   /**
    * Stays 1 in the accept-all case, so getFilterCount reports 1 for "*".
    */
   private int count = 1;


   /**
    * Constructor
    *
    * @param text unparsed filter
    */
   public ChannelNameFilter(String text)
   {
      if ("*".equals(text))
      {
         acceptAll = true;
      }
      else
      {
         StringTokenizer tokens = new StringTokenizer(text, ";");
         count = tokens.countTokens();
         prefix = new String[count];
         suffix = new String[count];

         int asterisk;

         for (int i = 0; i < count; i++)
         {
            text = tokens.nextToken();
            // Only the last asterisk splits the pattern; for "A*B*C" the prefix is the literal
            // "A*B" and the suffix "C". "SYS*" gives ("SYS", null), "*.TO" gives (null, ".TO") and
            // "*" inside a list gives (null, ""), which matches every name.
            asterisk = text.lastIndexOf('*');
            if (asterisk == 0)
            {
               prefix[i] = null;
               suffix[i] = text.substring(1);
            }
            else if ( asterisk == -1)
            {
                prefix[i] = text;
                suffix[i] = null;
            }
            else if (asterisk == text.length()-1)
            {
               prefix[i] = text.substring(0,asterisk);
               suffix[i] = null;
            }
            else
            {
               prefix[i] = text.substring(0,asterisk);
               suffix[i] = text.substring(asterisk+1);
            }
         }
      }
   }


   public boolean accept(String name)
   {
      if (acceptAll)
      {
         return true;
      }
      else
      {
         for (int i = 0; i < count; i++)
         {
            // Prefix is null, so must end with suffix match
            if (prefix[i] == null)
            {
               if (name.endsWith(suffix[i]))
               {
                  return true;
               }
            }

            // Suffix is null, so must begin with prefix match
            else if (suffix[i] == null)
            {
               if (name.startsWith(prefix[i]))
               {
                  return true;
               }
            }

            // must begin with prefix and end with suffix
            else if ((name.startsWith(prefix[i]) && name.endsWith(suffix[i])))
            {
               return true;
            }
         }
      }

      return false;
   }


   public int getFilterCount()
   {
      return count;
   }
}
