/*
 * Tests the ways MyMQ.connect reaches a StandIn queue manager: user and password, a CCDT file, TLS
 * with a peer name, and bindings mode with no local queue manager. Each test starts its own
 * StandIn with the settings it needs and stops it in finally. The connect helper reduces each
 * outcome to a reason code: 0 on success, otherwise the MQException's reasonCode.
 */
package com.calvovia.mqcm.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvovia.mqcm.StandIn;
import com.calvovia.mqcm.objects.MQObject;
import com.ibm.mq.MQException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/*******************************************************************************
* ConnectTest : the ways MyMQ.connect reaches the stand-in queue manager.
*******************************************************************************/
public class ConnectTest
{
   /** Connects with the configuration of the given tags; the MQException's reason, or 0. */
   private static int connect(String tags) throws Exception
   {
      // checkQM validates the configuration and must run before MyMQ reads its fields.
      MQObject object = new MQObject(StandIn.config("connect.xml", tags));
      object.checkQM();
      MyMQ mq = new MyMQ(object);
      try
      {
         mq.connect();
         assertTrue(mq._qMgr.isConnected());
         mq.disconnect();
         return 0;
      }
      catch (MQException e)
      {
         return e.reasonCode;
      }
   }


   @Test
   public void userAndPasswordAreChecked() throws Exception
   {
      // With a users setting, the queue manager accepts only the exact "user:password" pairs
      // listed.
      StandIn qm = new StandIn("users=app:passw0rd\n");
      try
      {
         assertEquals(0, connect(qm.client() + "<UserID>app</UserID><Password>passw0rd</Password>"));
         assertEquals(2035, connect(qm.client() + "<UserID>app</UserID><Password>wrong</Password>"));
         // Without UserID and Password, the user and password do not form a listed pair, so the
         // connection is refused with the same 2035.
         assertEquals(2035, connect(qm.client()));
      }
      finally
      {
         qm.stop();
      }
   }


   @Test
   public void ccdtFileNamesTheQueueManager() throws Exception
   {
      StandIn qm = new StandIn("");
      try
      {
         File ccdt = new File(StandIn.DIR, "ccdt.json");
         // The CCDT names the channel, host, port and queue manager, so the configuration needs
         // only QMgrName and CCDTFile. Giving Hostname or Port as well is refused by checkQM.
         Files.writeString(ccdt.toPath(), "{\"channel\": [{\"name\": \"DEV.APP.SVRCONN\", \"type\": \"clientConnection\"," +
               " \"clientConnection\": {\"connection\": [{\"host\": \"localhost\", \"port\": " + qm.port + "}]," +
               " \"queueManager\": \"QM1\"}}]}");
         assertEquals(0, connect("<QMgrName>QM1</QMgrName><CCDTFile>" + ccdt.getPath() + "</CCDTFile>"));
      }
      finally
      {
         qm.stop();
      }
   }


   @Test
   public void tlsChecksThePeerName() throws Exception
   {
      // The old store is deleted first so that keytool creates a new key pair. The same PKCS12
      // file serves as the queue manager's key store and as the client's trust store.
      File store = new File(StandIn.DIR, "qm1.p12");
      store.delete();
      StandIn.DIR.mkdirs();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "qm1", "-keyalg", "RSA", "-dname", "CN=QM1,O=MQCM", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "passw0rd").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      StandIn qm = new StandIn("keystore=" + store.getPath() + "\nkeystore.password=passw0rd\n");
      try
      {
         String tls = "<CipherSuiteName>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</CipherSuiteName>" +
                      "<TrustedStore>" + store.getPath() + "</TrustedStore><TrustedStorePasswd>passw0rd</TrustedStorePasswd>";
         assertEquals(0, connect(qm.client() + tls + "<DistinguishedName>CN=QM1</DistinguishedName>"));
         // CN=QM2 does not match the certificate's CN=QM1, so this connection fails with 2398
         // instead of 0.
         assertEquals(2398, connect(qm.client() + tls + "<DistinguishedName>CN=QM2</DistinguishedName>"));
      }
      finally
      {
         qm.stop();
      }
   }


   @Test
   public void bindingsNeedALocalQueueManager() throws Exception
   {
      try
      {
         // With only QMgrName there is no client channel, so the connection is tried in bindings
         // mode and fails with completion code 2.
         new MyMQ(new MQObject(StandIn.config("local.xml", "<QMgrName>QM1</QMgrName>"))).connect();
         fail("connected without a local queue manager");
      }
      catch (MQException e)
      {
         assertEquals(2, e.completionCode);
      }
   }
}
