package com.calvovia.mqcm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/*******************************************************************************
* StandIn : starts the stand-in queue manager of stubs/ for a test, on a free
* loopback port, and writes the configurations that name it.
*******************************************************************************/
public class StandIn
{
   /** Where the tests write their files; MQXml reads "mq/" + a name, so names start with "../". */
   public static final File DIR = new File("target/standin");

   public final int port;
   public final File channels = new File(DIR, "channels.txt");
   private final Process process;

   /**
    * Starts the stand-in with the given extra settings lines and the stubs/ data file's channels.
    */
   public StandIn(String settings) throws IOException, InterruptedException
   {
      DIR.mkdirs();
      ServerSocket free = new ServerSocket(0);
      port = free.getLocalPort();
      free.close();
      resetChannels();
      File file = new File(DIR, "qmstub.properties");
      Files.writeString(file.toPath(), "qmgr=QM1\nport=" + port + "\nchannels.file=" + channels.getPath() + "\n" + settings);
      process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/QueueManagerStub.java", file.getPath())
                .redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = out.readLine();
      if (line == null || !line.contains("listening"))
      {
         throw new IOException("The stand-in did not start: " + line);
      }
   }


   /** Lays the stubs/ data file's channels in this stand-in's data file. */
   public void resetChannels() throws IOException
   {
      Files.copy(new File("stubs/channels.txt").toPath(), channels.toPath(),
                 java.nio.file.StandardCopyOption.REPLACE_EXISTING);
   }


   /**
    * Writes a configuration file with the given tags and returns the name to hand to MQCM or
    * MQObject.
    */
   public static String config(String name, String tags) throws IOException
   {
      DIR.mkdirs();
      Files.writeString(new File(DIR, name).toPath(),
                        "<?xml version=\"1.0\"?>\n<!DOCTYPE MQ SYSTEM \"MQCM_MQ.dtd\">\n<MQ>" + tags + "</MQ>\n");
      return "../" + DIR.getPath() + "/" + name;
   }


   /** The tags of a client channel to this stand-in. */
   public String client()
   {
      return "<QMgrName>QM1</QMgrName><Hostname>localhost</Hostname><Port>" + port +
             "</Port><ChannelName>DEV.APP.SVRCONN</ChannelName>";
   }


   public void stop()
   {
      process.destroy();
   }
}
