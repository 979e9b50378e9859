/*******************************************************************************
* QueueManagerStub : a stand-in queue manager for MQCM, not a real one.
*
* It listens on a loopback TCP port and speaks enough of the MQ client protocol
* for the real client library to connect, open queues, inquire attributes, put
* and get messages, and it runs the PCF command Inquire Channel Status (current
* instances) from the channel instances it holds: its own live server-connection
* channels and the channels listed in a data file. Run it from the project folder:
*
*    java stubs/QueueManagerStub.java [stubs/qmstub.properties]
*******************************************************************************/

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QueueManagerStub
{
   /** Segment types of the client protocol: a reply is its request's type plus 0x10. */
   static final int INITIAL_DATA = 0x01, STATUS_DATA = 0x05, SECURITY_DATA = 0x06, USERID_DATA = 0x08,
                    HEARTBEAT = 0x09, CONAUTH_INFO = 0x0A, SOCKET_ACTION = 0x0D,
                    MQCONN = 0x81, MQDISC = 0x82, MQOPEN = 0x83, MQCLOSE = 0x84, MQGET = 0x85,
                    MQPUT = 0x86, MQINQ = 0x89, MQCMIT = 0x8A, MQBACK = 0x8B, SPI = 0x8C;

   /** The FAP level this stand-in speaks at most. */
   static final int FAP_LEVEL = 11;

   final Properties settings = new Properties();
   final String qMgrName;
   final String commandQueue;
   /** Queue name -> its messages, each an MQMD followed by the message data. */
   final Map<String, LinkedList<byte[]>> queues = new HashMap<String, LinkedList<byte[]>>();
   /** The live client connections, each a running server-connection channel instance. */
   final List<Connection> connections = new ArrayList<Connection>();
   int dynamicCount = 0;
   int msgIdCount = 0;


   /**
    * Reads the settings file and listens on its port until the process ends.
    */
   public static void main(String[] args) throws Exception
   {
      new QueueManagerStub(args.length > 0 ? args[0] : "stubs/qmstub.properties").listen();
   }


   QueueManagerStub(String settingsFile) throws IOException
   {
      FileInputStream in = new FileInputStream(settingsFile);
      settings.load(in);
      in.close();
      qMgrName = settings.getProperty("qmgr", "QM1");
      commandQueue = "SYSTEM.ADMIN.COMMAND.QUEUE";
      queues.put(commandQueue, new LinkedList<byte[]>());
   }


   /**
    * Accepts client connections on the loopback address, with TLS when the settings name a key
    * store, each served by a thread of its own.
    */
   void listen() throws Exception
   {
      int port = Integer.parseInt(settings.getProperty("port", "1414"));
      ServerSocket server;
      String keyStore = settings.getProperty("keystore");
      if (keyStore == null)
      {
         server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      }
      else
      {
         char[] password = settings.getProperty("keystore.password", "").toCharArray();
         KeyStore ks = KeyStore.getInstance(new java.io.File(keyStore), password);
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(ks, password);
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(kmf.getKeyManagers(), null, null);
         server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
      }
      System.out.println("Queue manager " + qMgrName + " listening on port " + port);
      while (true)
      {
         final Socket socket = server.accept();
         new Thread(new Connection(socket)).start();
      }
   }


   /**
    * The channel instances for an Inquire Channel Status: the live connections, then the data
    * file's lines, re-read at each inquiry. Each is a 16-value array in the order of the data file.
    */
   List<String[]> channelInstances() throws IOException
   {
      List<String[]> result = new ArrayList<String[]>();
      synchronized (this)
      {
         for (int i = 0; i < connections.size(); i++)
         {
            result.add(connections.get(i).status());
         }
      }
      String dataFile = settings.getProperty("channels.file", "stubs/channels.txt");
      BufferedReader reader = new BufferedReader(new FileReader(dataFile));
      String line;
      while ((line = reader.readLine()) != null)
      {
         line = line.trim();
         if (line.length() > 0 && !line.startsWith("#"))
         {
            result.add(Arrays.copyOf(line.split("\\s*,\\s*", -1), 16));
         }
      }
      reader.close();
      return result;
   }


   /**
    * Runs one PCF command put to the command input queue and queues its responses on the reply-to
    * queue, each correlated to the request's message id.
    */
   void runCommand(byte[] md, byte[] pcf) throws IOException
   {
      ByteBuffer req = ByteBuffer.wrap(pcf).order(encodingOrder(md));
      int command = req.getInt(12);
      int count = req.getInt(32);
      String mask = "*";
      int pos = 36;
      for (int i = 0; i < count && pos < pcf.length; i++)
      {
         if (req.getInt(pos) == 4 && req.getInt(pos + 8) == 3501)
         {
            mask = new String(pcf, pos + 20, req.getInt(pos + 16), StandardCharsets.ISO_8859_1).trim();
         }
         pos += req.getInt(pos + 4);
      }

      List<byte[]> responses = new ArrayList<byte[]>();
      if (command == 2)
      {
         // Inquire Queue Manager: the attributes the PCF agent asks for
         ByteBuffer r = ByteBuffer.allocate(36 + 3 * 16 + 68);
         r.put(pcfHeader(2, 0, 0, 1, 4));
         r.putInt(3).putInt(16).putInt(32).putInt(3);
         r.putInt(3).putInt(16).putInt(2).putInt(819);
         r.putInt(3).putInt(16).putInt(31).putInt(940);
         r.putInt(4).putInt(68).putInt(2015).putInt(819).putInt(48);
         r.put(String.format("%-48s", qMgrName).getBytes(StandardCharsets.ISO_8859_1));
         responses.add(r.array());
      }
      if (command == 42)
      {
         List<String[]> instances = channelInstances();
         for (int i = 0; i < instances.size(); i++)
         {
            String[] c = instances.get(i);
            String name = c[0];
            if (mask.endsWith("*") ? name.startsWith(mask.substring(0, mask.length() - 1)) : name.equals(mask))
            {
               responses.add(channelStatusResponse(c));
            }
         }
      }
      if (responses.isEmpty())
      {
         // 3065 when nothing matches, 3007 for a command this stand-in does not run
         responses.add(pcfHeader(command, 2, command == 42 ? 3065 : 3007, 0, 0));
      }

      String replyQ = text(md, 100, 48);
      for (int i = 0; i < responses.size(); i++)
      {
         ByteBuffer r = ByteBuffer.wrap(responses.get(i));
         r.putInt(16, i + 1);
         r.putInt(20, i == responses.size() - 1 ? 1 : 0);
         byte[] reply = newMd(2, "MQADMIN ");
         System.arraycopy(md, 48, reply, 72, 24);
         put(replyQ, reply, responses.get(i));
      }
   }


   /** One Inquire Channel Status response with the values of a channel instance. */
   byte[] channelStatusResponse(String[] c)
   {
      int[] strings = {3501, 3506, 3525, 3524, 3529, 3528, 3527, 3530};
      int[] stringCols = {0, 1, 5, 6, 11, 12, 14, 15};
      int[] ints = {1523, 1527, 1609, 1534, 1535, 1536, 1538, 1539, 1542};
      int[] intCols = {-1, 2, 3, 4, 7, 8, 9, 10, 13};
      ByteBuffer b = ByteBuffer.allocate(4096);
      b.put(pcfHeader(42, 0, 0, 0, strings.length + ints.length));
      for (int i = 0; i < strings.length; i++)
      {
         byte[] value = (c[stringCols[i]] == null ? "" : c[stringCols[i]]).getBytes(StandardCharsets.ISO_8859_1);
         int padded = (value.length + 3) / 4 * 4;
         b.putInt(4).putInt(20 + padded).putInt(strings[i]).putInt(819).putInt(value.length);
         b.put(Arrays.copyOf(value, padded));
      }
      for (int i = 0; i < ints.length; i++)
      {
         b.putInt(3).putInt(16).putInt(ints[i]);
         b.putInt(intCols[i] < 0 ? 1011 : parse(c[intCols[i]]));
      }
      return Arrays.copyOf(b.array(), b.position());
   }


   /** An MQCFH response header. */
   static byte[] pcfHeader(int command, int compCode, int reason, int control, int params)
   {
      ByteBuffer b = ByteBuffer.allocate(36);
      b.putInt(2).putInt(36).putInt(1).putInt(command).putInt(1).putInt(control);
      b.putInt(compCode).putInt(reason).putInt(params);
      return b.array();
   }


   /** A new version 1 MQMD of the given message type and format, big-endian, with its own id. */
   byte[] newMd(int msgType, String format)
   {
      ByteBuffer md = ByteBuffer.allocate(324);
      md.put("MD  ".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putInt(msgType);
      md.putInt(-1).putInt(0).putInt(0x111).putInt(819);
      md.put(format.getBytes(StandardCharsets.US_ASCII));
      md.putInt(0).putInt(0);
      synchronized (this)
      {
         md.put(String.format("AMQ %-4.4s%016x", qMgrName, ++msgIdCount).getBytes(StandardCharsets.US_ASCII));
      }
      byte[] bytes = md.array();
      Arrays.fill(bytes, 100, 196, (byte) ' ');
      Arrays.fill(bytes, 196, 208, (byte) ' ');
      Arrays.fill(bytes, 240, 272, (byte) ' ');
      Arrays.fill(bytes, 276, 320, (byte) ' ');
      return bytes;
   }


   /** Queues a message, an MQMD followed by its data, and wakes any waiting get. */
   synchronized void put(String queue, byte[] md, byte[] data)
   {
      LinkedList<byte[]> q = queues.get(queue);
      if (q != null)
      {
         byte[] msg = Arrays.copyOf(md, md.length + data.length);
         System.arraycopy(data, 0, msg, md.length, data.length);
         q.add(msg);
         notifyAll();
      }
   }


   /**
    * Takes the first message of a queue whose message id or correlation id match those asked for,
    * waiting up to wait milliseconds (-1 without end); null when none came.
    */
   synchronized byte[] get(String queue, byte[] msgId, byte[] correlId, long wait) throws InterruptedException
   {
      long end = System.currentTimeMillis() + wait;
      while (true)
      {
         LinkedList<byte[]> q = queues.get(queue);
         if (q == null)
         {
            return null;
         }
         for (int i = 0; i < q.size(); i++)
         {
            byte[] m = q.get(i);
            if ((msgId == null || Arrays.equals(msgId, Arrays.copyOfRange(m, 48, 72))) &&
                (correlId == null || Arrays.equals(correlId, Arrays.copyOfRange(m, 72, 96))))
            {
               q.remove(i);
               return m;
            }
         }
         long left = wait < 0 ? 0 : end - System.currentTimeMillis();
         if (wait >= 0 && left <= 0)
         {
            return null;
         }
         wait(left);
      }
   }


   /** The byte order a segment's header names. */
   static ByteOrder byteOrder(byte[] seg, int hl)
   {
      return seg[hl - 20] == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
   }


   static ByteOrder encodingOrder(byte[] md)
   {
      return (ByteBuffer.wrap(md).getInt(24) & 0x0f) == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
   }


   static String text(byte[] b, int offset, int length)
   {
      return new String(b, offset, length, StandardCharsets.ISO_8859_1).trim();
   }


   static void putText(byte[] b, int offset, int length, String value)
   {
      Arrays.fill(b, offset, offset + length, (byte) ' ');
      byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(v, 0, b, offset, Math.min(length, v.length));
   }


   static int parse(String value)
   {
      try
      {
         return Integer.parseInt(value.trim());
      }
      catch (RuntimeException e)
      {
         return 0;
      }
   }


   /*******************************************************************************
   * Connection : one client socket, one server-connection channel instance.
   *******************************************************************************/
   class Connection implements Runnable
   {
      final Socket socket;
      final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      final SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss");
      String channel = "";
      String user = "";
      String password = null;
      Date started = new Date();
      Date lastMessage = null;
      int messages = 0;
      long bytesSent = 0;
      long bytesReceived = 0;
      int buffersSent = 0;
      int buffersReceived = 0;
      /** Object handle -> the queue name it opened, "" for the queue manager object. */
      final Map<Integer, String> handles = new HashMap<Integer, String>();
      int nextHandle = 1;
      OutputStream out;

      Connection(Socket socket)
      {
         this.socket = socket;
      }


      /** This connection's values in the order of the data file. */
      synchronized String[] status()
      {
         String last = lastMessage == null ? "" : dateFormat.format(lastMessage);
         String lastTime = lastMessage == null ? "" : timeFormat.format(lastMessage);
         return new String[] {channel, socket.getInetAddress().getHostAddress(), "3", "300",
                              "" + messages, last, lastTime, "" + bytesSent, "" + bytesReceived,
                              "" + buffersSent, "" + buffersReceived, dateFormat.format(started),
                              timeFormat.format(started), "3", user,
                              String.format("%08X%08X", ProcessHandle.current().pid(), hashCode())};
      }


      public void run()
      {
         try
         {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            boolean open = true;
            while (open)
            {
               byte[] head = new byte[8];
               in.readFully(head);
               int length = ByteBuffer.wrap(head).getInt(4);
               byte[] seg = Arrays.copyOf(head, length);
               in.readFully(seg, 8, length - 8);
               synchronized (this)
               {
                  bytesReceived += length;
                  buffersReceived++;
               }
               open = handle(seg);
            }
         }
         catch (IOException e)
         {
            // the client closed its socket
         }
         catch (InterruptedException e)
         {
            // the stand-in is ending
         }
         finally
         {
            synchronized (QueueManagerStub.this)
            {
               connections.remove(this);
            }
            try
            {
               socket.close();
            }
            catch (IOException e)
            {
               // already closed
            }
         }
      }


      /**
       * Answers one segment; false when the conversation ends.
       */
      boolean handle(byte[] seg) throws IOException, InterruptedException
      {
         int hl = seg[3] == 'M' ? 36 : 28;
         int type = seg[hl - 19] & 0xff;
         ByteBuffer b = ByteBuffer.wrap(seg).order(byteOrder(seg, hl));
         switch (type)
         {
            case INITIAL_DATA:
               return initialData(seg, b, hl);
            case USERID_DATA:
               user = text(seg, hl + 28, 64);
               password = text(seg, hl + 16, 12);
               return true;
            case CONAUTH_INFO:
               // the MQCSP user and password, checked when the client connects
               int userLength = b.getInt(hl + 16);
               user = new String(seg, hl + 32, userLength, StandardCharsets.ISO_8859_1);
               password = new String(seg, hl + 32 + userLength, b.getInt(hl + 20), StandardCharsets.ISO_8859_1);
               return status(seg, hl, 0);
            case HEARTBEAT:
               seg[hl - 18] = 0x30;
               send(seg, type);
               return true;
            case SECURITY_DATA:
               // the client's security exit: its message is answered with itself, its end with a status
               if (b.getInt(hl) > 0)
               {
                  send(seg, type);
                  return true;
               }
               return status(seg, hl, 0);
            case MQCONN:
               return conn(seg, b, hl);
            case MQCMIT:
            case MQBACK:
               // nothing is done under syncpoint here
               reply(seg, b, hl, 0, 0);
               return true;
            case MQDISC:
               reply(seg, b, hl, 0, 0);
               return true;
            case SOCKET_ACTION:
               // the client ends its conversation, and with it the socket
               return false;
            case MQOPEN:
               return open(seg, b, hl, hl + 16);
            case MQCLOSE:
               handles.remove(b.getInt(hl + 12));
               reply(seg, b, hl, 0, 0);
               return true;
            case MQINQ:
               return inquire(seg, b, hl);
            case MQPUT:
               return put(seg, b, hl);
            case MQGET:
               return get(seg, b, hl);
            case SPI:
               if (b.getInt(hl + 16) == 12)
               {
                  // An SPI open: its input structure becomes the output, with the object descriptor
                  // and the queue's defaults: not persistent, synchronous put responses, no read ahead
                  seg[hl + 43] = 'O';
                  b.putInt(hl + 68, 0).putInt(hl + 72, 1).putInt(hl + 76, 0).putInt(hl + 80, 0);
                  return open(seg, b, hl, hl + 84);
               }
               // A query of the SPI verbs: only the open is offered
               byte[] spi = Arrays.copyOf(seg, hl + 16 + 12 + 12 + 16);
               ByteBuffer.wrap(spi, hl + 40, 16).put("SPQO".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(16).putInt(0);
               reply(spi, ByteBuffer.wrap(spi).order(b.order()), hl, 0, 0);
               return true;
            default:
               if (type > 0x80)
               {
                  reply(seg, b, hl, 2, 2298);
               }
               return true;
         }
      }


      /** Sends a segment with its type, counting what this channel sent. */
      void send(byte[] seg, int type) throws IOException
      {
         int hl = seg[3] == 'M' ? 36 : 28;
         seg[hl - 19] = (byte) type;
         ByteBuffer.wrap(seg).putInt(4, seg.length);
         synchronized (this)
         {
            bytesSent += seg.length;
            buffersSent++;
         }
         out.write(seg);
         out.flush();
      }


      /** Sends a status segment: 0 accepts, an error code ends the conversation. */
      boolean status(byte[] seg, int hl, int code) throws IOException
      {
         byte[] status = Arrays.copyOf(seg, hl + 12);
         ByteBuffer.wrap(status).order(byteOrder(seg, hl)).putInt(hl, 12).putInt(hl + 4, code).putInt(hl + 8, 0);
         status[hl - 18] = 0x30;
         send(status, STATUS_DATA);
         return code == 0;
      }


      /** True when no users are set, or the client's user and password are among them. */
      boolean authorized()
      {
         String users = settings.getProperty("users");
         return users == null || Arrays.asList(users.split("\\s*,\\s*")).contains(user + ":" + password);
      }


      /** Replies to an MQI verb with its own segment, completion and reason codes set. */
      void reply(byte[] seg, ByteBuffer b, int hl, int compCode, int reason) throws IOException
      {
         b.putInt(hl, seg.length);
         b.putInt(hl + 4, compCode);
         b.putInt(hl + 8, reason);
         send(seg, (seg[hl - 19] & 0xff) + 0x10);
      }


      /** Agrees the channel's terms: this stand-in's FAP level, no shared conversations. */
      boolean initialData(byte[] seg, ByteBuffer b, int hl) throws IOException
      {
         channel = text(seg, hl + 24, 20);
         if (!channel.equals(settings.getProperty("channel", "DEV.APP.SVRCONN")))
         {
            // no such server-connection channel here
            return status(seg, hl, 0x01);
         }
         seg[hl - 18] = 0x30;
         seg[hl + 4] = (byte) Math.min(seg[hl + 4], FAP_LEVEL);
         seg[hl + 44] &= ~0x50;
         b.putInt(hl + 96, Integer.parseInt(settings.getProperty("heartbeat", "300")));
         if (seg.length > hl + 132)
         {
            b.putInt(hl + 128, 1);
            seg[hl + 132] &= ~0x08;
         }
         if (seg.length >= hl + 228)
         {
            // no password protection algorithm: the client sends its password as it is
            Arrays.fill(seg, hl + 208, hl + 228, (byte) 0xff);
         }
         send(seg, INITIAL_DATA);
         return true;
      }


      /** Connects the client to this queue manager, checking its name and its user. */
      boolean conn(byte[] seg, ByteBuffer b, int hl) throws IOException
      {
         String name = text(seg, hl + 16, 48);
         if (!name.equals("") && !name.equals(qMgrName))
         {
            reply(seg, b, hl, 2, 2058);
            return true;
         }
         if (!authorized())
         {
            reply(seg, b, hl, 2, 2035);
            return true;
         }
         synchronized (QueueManagerStub.this)
         {
            connections.add(this);
         }
         reply(seg, b, hl, 0, 0);
         return true;
      }


      /** Opens the queue manager object, a queue, or a dynamic queue from a model queue. */
      boolean open(byte[] seg, ByteBuffer b, int hl, int od) throws IOException
      {
         int objectType = b.getInt(od + 8);
         String name = text(seg, od + 12, 48);
         String queue = "";
         if (objectType == 1)
         {
            queue = name;
            if (name.equals("SYSTEM.DEFAULT.MODEL.QUEUE"))
            {
               String dynamic = text(seg, od + 108, 48);
               synchronized (QueueManagerStub.this)
               {
                  queue = dynamic.replace("*", "") + String.format("%016X", ++dynamicCount);
                  queues.put(queue, new LinkedList<byte[]>());
               }
               putText(seg, od + 12, 48, queue);
            }
            else if (!queues.containsKey(name))
            {
               reply(seg, b, hl, 2, 2085);
               return true;
            }
         }
         int handle = nextHandle++;
         handles.put(handle, queue);
         b.putInt(hl + 12, handle);
         reply(seg, b, hl, 0, 0);
         return true;
      }


      /** Answers MQINQ from the queue manager's and the queues' attributes. */
      boolean inquire(byte[] seg, ByteBuffer b, int hl) throws IOException
      {
         String queue = handles.get(b.getInt(hl + 12));
         int count = b.getInt(hl + 16);
         int intCount = b.getInt(hl + 20);
         int charLength = b.getInt(hl + 24);
         byte[] reply = Arrays.copyOf(seg, hl + 28 + count * 4 + intCount * 4 + charLength);
         ByteBuffer r = ByteBuffer.wrap(reply).order(b.order());
         int ints = hl + 28 + count * 4;
         int chars = ints + intCount * 4;
         Arrays.fill(reply, chars, reply.length, (byte) ' ');
         for (int i = 0; i < count; i++)
         {
            int selector = b.getInt(hl + 28 + i * 4);
            if (selector >= 2001)
            {
               putText(reply, chars, 48, charAttribute(selector));
               chars += 48;
            }
            else
            {
               r.putInt(ints, intAttribute(selector, queue));
               ints += 4;
            }
         }
         reply(reply, r, hl, 0, 0);
         return true;
      }


      int intAttribute(int selector, String queue)
      {
         boolean commandServer = !"off".equals(settings.getProperty("command.server", "on"));
         switch (selector)
         {
            case 2:  return 819;                       // MQIA_CODED_CHAR_SET_ID
            case 17: return commandServer && queue.equals(commandQueue) ? 1 : 0; // MQIA_OPEN_INPUT_COUNT
            case 31: return 940;                       // MQIA_COMMAND_LEVEL
            case 32: return 3;                         // MQIA_PLATFORM: MQPL_UNIX
            default: return 0;
         }
      }


      String charAttribute(int selector)
      {
         switch (selector)
         {
            case 2003: return commandQueue;            // MQCA_COMMAND_INPUT_Q_NAME
            case 2015: return qMgrName;                // MQCA_Q_MGR_NAME
            case 2032: return qMgrName + "_STUB";      // MQCA_Q_MGR_IDENTIFIER
            default:   return "";
         }
      }


      /** Puts a message: to the command input queue, a PCF command that is run. */
      boolean put(byte[] seg, ByteBuffer b, int hl) throws IOException
      {
         String queue = handles.get(b.getInt(hl + 12));
         int md = hl + 16;
         int mdLength = b.getInt(md + 4) >= 2 ? 364 : 324;
         int pmo = md + mdLength;
         int pmoLength = pmoLength(b.getInt(pmo + 4));
         int length = b.getInt(pmo + pmoLength);
         byte[] data = Arrays.copyOfRange(seg, pmo + pmoLength + 4, pmo + pmoLength + 4 + length);
         byte[] msgMd = Arrays.copyOfRange(seg, md, md + 324);
         if (Arrays.equals(Arrays.copyOfRange(msgMd, 48, 72), new byte[24]))
         {
            System.arraycopy(newMd(0, "        "), 48, msgMd, 48, 24);
            System.arraycopy(msgMd, 48, seg, md + 48, 24);
         }
         synchronized (this)
         {
            messages++;
            lastMessage = new Date();
         }
         if (queue.equals(commandQueue))
         {
            runCommand(msgMd, data);
         }
         else
         {
            QueueManagerStub.this.put(queue, msgMd, data);
         }
         reply(Arrays.copyOf(seg, pmo + pmoLength + 4), b, hl, 0, 0);
         return true;
      }


      int pmoLength(int version)
      {
         return version >= 3 ? 176 : version == 2 ? 152 : 128;
      }


      /** Gets a message, matching the message and correlation ids when asked, waiting when asked. */
      boolean get(byte[] seg, ByteBuffer b, int hl) throws IOException, InterruptedException
      {
         String queue = handles.get(b.getInt(hl + 12));
         int md = hl + 16;
         int mdLength = b.getInt(md + 4) >= 2 ? 364 : 324;
         int gmo = md + mdLength;
         int gmoVersion = b.getInt(gmo + 4);
         int gmoLength = gmoVersion >= 4 ? 112 : gmoVersion == 3 ? 100 : gmoVersion == 2 ? 80 : 72;
         int options = b.getInt(gmo + 8);
         int matchOptions = gmoVersion >= 2 ? b.getInt(gmo + 72) : 3;
         int maxLength = b.getInt(gmo + gmoLength);
         long wait = (options & 1) != 0 ? b.getInt(gmo + 12) : 0;
         byte[] msgId = (matchOptions & 1) != 0 ? Arrays.copyOfRange(seg, md + 48, md + 72) : null;
         byte[] correlId = (matchOptions & 2) != 0 ? Arrays.copyOfRange(seg, md + 72, md + 96) : null;
         if (msgId != null && Arrays.equals(msgId, new byte[24]))
         {
            msgId = null;
         }
         if (correlId != null && Arrays.equals(correlId, new byte[24]))
         {
            correlId = null;
         }
         byte[] msg = QueueManagerStub.this.get(queue, msgId, correlId, wait);
         if (msg == null)
         {
            reply(Arrays.copyOf(seg, gmo + gmoLength + 4), b, hl, 2, 2033);
            return true;
         }
         synchronized (this)
         {
            messages++;
            lastMessage = new Date();
         }
         int dataLength = msg.length - 324;
         int returned = Math.min(dataLength, maxLength);
         byte[] reply = Arrays.copyOf(seg, gmo + gmoLength + 4 + returned);
         System.arraycopy(msg, 0, reply, md, 324);
         ByteBuffer.wrap(reply).putInt(md + 4, mdLength == 364 ? 2 : 1);
         ByteBuffer r = ByteBuffer.wrap(reply).order(b.order());
         if (gmoVersion >= 3)
         {
            r.putInt(gmo + 96, dataLength);
         }
         r.putInt(gmo + gmoLength, dataLength);
         System.arraycopy(msg, 324, reply, gmo + gmoLength + 4, returned);
         reply(reply, r, hl, returned < dataLength ? 1 : 0, returned < dataLength ? 2079 : 0);
         return true;
      }
   }
}
