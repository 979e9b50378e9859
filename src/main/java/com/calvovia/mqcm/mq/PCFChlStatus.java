/*
 * Polls one queue manager for the status of its current channel instances and pushes each result
 * set to the parent window as table rows. run connects, checks that something holds the command
 * input queue open for input, then enters masterLoop. Each pass of masterLoop calls
 * handlePCFMessages, which sends one inquire-channel-status request through the PCF agent and
 * turns every accepted response into a row via parsePCFMessage; nowSleeping then waits out the
 * rest of the refresh interval. The volatile working flag, cleared by stopPlease from another
 * thread, ends the loop, and reconnect rebuilds both the queue manager connection and the agent
 * after an MQ failure.
 */
package com.calvovia.mqcm.mq;

import com.calvovia.mqcm.MQCM;
import com.calvovia.mqcm.handlers.ChannelNameFilter;
import com.calvovia.mqcm.objects.CWConstants;
import com.calvovia.mqcm.objects.MQObject;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class PCFChlStatus extends MyMQ 
{ 
	// Variables
	private	MQCM				parent		= null;	
	/**
	 * Read by the polling thread and written by stopPlease from another thread, so volatile makes
	 * the cleared value visible to the loop and to the 250 ms sleep checks.
	 */
	private volatile boolean 	working 	= true;
	/**
	 * Set at the start of each pass and reset after each sleep, so nowSleeping can subtract the
	 * time a pass took from the refresh interval.
	 */
	private long 				startTime; 
	private long 				endTime; 
	/**
	 * Replaced with a new list on every pass and then handed to parent.updateTable, so the parent
	 * receives a different list object each time.
	 */
	private ArrayList<Object>	cells 		= null;
	private PCFMessageAgent		agent 		= null;
	/**
	 * Generic channel name sent to the server; it is kept between passes, so when the filter does
	 * not hold exactly one pattern the previous mask (initially "*") is reused.
	 */
	private String 				chlNameMask = "*";
	private ResourceBundle 		labels		= null;
	
	/**
	 * Constructor
	 */
	public PCFChlStatus(MQObject object, MQCM parent, ResourceBundle labels)
	{		
		super(object);
		
		// parent serves both as the owner of every dialog and as the receiver of the table rows.
		this.parent = parent;
		this.labels = labels;
	}

	/**
	 * Any setup failure shows a dialog and ends the whole JVM with status 99, while a failure
	 * inside masterLoop only ends polling and returns here.
	 */
	@Override
	public void run()
	{
		String  title    = "";
		String  message  = "";
		boolean hasError = false;

		try 
		{
			// connect must succeed before the command server check, because that check opens a
			// queue through _qMgr.
			connect();
			if (isCmdServerRunning())
			{					
				// masterLoop returns only after polling ends, and working then holds the result of
				// the last pass.
				working = masterLoop();
			}
			else
			{
				title    = labels.getString("popup.msg.cmdserverisnotrunning");
				message  = labels.getString("popup.msg.cmdserverneedstoberunning");
				hasError = true;
			}
		}
		catch (MQException e)
		{
			title   = labels.getString("popup.error");
			message = labels.getString("lbl.field.completioncode") + " = " + e.completionCode + "\n" +
					  labels.getString("lbl.field.reasoncode")    + " = " + e.reasonCode;
			hasError = true;
		}
		catch (MalformedURLException e) 
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}
		catch (NoSuchAlgorithmException e)
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}
		catch (ClassNotFoundException e)
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}
		catch (InstantiationException e)
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}
		catch (IllegalAccessException e)
		{
			title   = labels.getString("popup.error");
			message = e.getLocalizedMessage();
			hasError = true;
		}		
		finally 
		{
			try	
			{
				// The disconnect runs before the error dialog below, so the queue manager
				// connection is already released while the user reads the message.
				if (_qMgr != null) _qMgr.disconnect();
			}
			catch (MQException e) 
			{
				JOptionPane.showMessageDialog(parent, 
						labels.getString("lbl.field.completioncode") + " = " + e.completionCode + "\n" +
						labels.getString("lbl.field.reasoncode")    + " = " + e.reasonCode,
					    labels.getString("popup.error"), 
					    JOptionPane.ERROR_MESSAGE);
			}
		}	
		
		if (hasError)
		{
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
			System.exit(99);
		}
	}	
	
	/**
	 * Opens the command input queue for inquire only and reports true when its open input count is
	 * above zero, meaning at least one handle has it open for input; an MQException from the open
	 * propagates to run.
	 */
	private boolean isCmdServerRunning() throws MQException
	{
		boolean rc = false;
		int openOptions = CMQC.MQOO_INQUIRE | CMQC.MQOO_FAIL_IF_QUIESCING;
		
		String csQName = _qMgr.getCommandInputQueueName();

		MQQueue cmdQueue = _qMgr.accessQueue(csQName,
				openOptions,  // open options
				null,               // default q manager
				null,               // no dynamic q name
				null);             // no alternate user id

		if (cmdQueue.getOpenInputCount() > 0)
		{
			rc = true;
		}		
		
		// The queue is closed whichever way the check went, but an exception from
		// getOpenInputCount would skip this close.
		cmdQueue.close();		
		
		return rc;
	}
	
	/**
	 * The loop continues after a failed pass because handlePCFMessages catches its own errors; an
	 * exception thrown here by the agent constructor or during a pass ends the loop, and the agent
	 * is always disconnected and cleared before returning.
	 */
	private boolean masterLoop() 
	{			
		boolean ok = true;
		
		startTime = timeIs();
		
		// Main looper
		try 
		{
			agent = new PCFMessageAgent(_qMgr);
			
			while (working) 
			{ 			
				// agent becomes null when reconnect could not rebuild it, so each later pass
				// retries the reconnect, including its 30 second wait.
				if (agent == null)
				{
					reconnect();
				}
					
				if (agent != null)
				{
					ok = handlePCFMessages();
					
					// The table keeps the previous rows when a pass fails, since updateTable is
					// called only after a successful pass.
					if (ok)
					{
						parent.updateTable(cells);
					}
				}
				
				nowSleeping();
			}						
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);						
		}
		catch (NumberFormatException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);						
		}	    
		catch (PCFException e) 
		{ 
			ok = false;
			pcfErrorHandler(e);
		}		
		catch (MQException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, 
						labels.getString("lbl.field.completioncode") + " = " + e.completionCode + "\n" +
						labels.getString("lbl.field.reasoncode")    + " = " + e.reasonCode,
					    labels.getString("popup.error"), 
					    JOptionPane.ERROR_MESSAGE);			
		}
		catch (Exception e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);
		}

		try
		{
			if (agent != null) agent.disconnect();
		}
		catch (MQException e) {}					

		agent = null;
		return ok;
	}
	
	/**
	 * Builds the server-side name mask, sends one inquire request for current channel instances,
	 * and collects one row per accepted OK response; every failure is reported by dialog and
	 * yields false rather than propagating.
	 */
	private boolean handlePCFMessages()
	{
		boolean ok = true;
		
		cells = null;
		cells = new ArrayList<Object>();
				
        ChannelNameFilter filter = new ChannelNameFilter(qm.monitorChlName);
        // With a single pattern, the mask is cut just after the last '*' so the server can match
        // it generically, and the client-side filter in parsePCFMessage does the exact matching.
        if (filter.getFilterCount() == 1)
        {
			if (qm.monitorChlName.lastIndexOf("*") == -1)
			{
	           	chlNameMask = qm.monitorChlName;
	        }
			else
			{						
				if ((qm.monitorChlName.length()-1) == qm.monitorChlName.lastIndexOf("*"))
				{
					chlNameMask = qm.monitorChlName;
				}
				else
				{
					// For example, "TO.*.QM1" has its last '*' at index 3, so the mask becomes
					// substring(0, 4), which is "TO.*"; server results are then narrowed back to
					// the full pattern by the filter.
					chlNameMask = qm.monitorChlName.substring(0, qm.monitorChlName.lastIndexOf("*")+1);
				}
			}
        }    
		
		try 
		{
			// Inquire the status of the current channel instances
		    PCFMessage request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);  	    
			request.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, chlNameMask);
		    request.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_TYPE, CMQC.MQOT_CURRENT_CHANNEL);
		    // The order here does not fix the column order; columns follow the sequence of
		    // assignments in parsePCFMessage.
		    int[] attributes = { CMQCFC.MQCACH_CHANNEL_NAME, 
		    				     CMQCFC.MQCACH_CONNECTION_NAME, 
		    				     CMQCFC.MQIACH_CHANNEL_STATUS, 
		    				     CMQCFC.MQIACH_CHANNEL_SUBSTATE, 
		    				     CMQCFC.MQIACH_MSGS,
	    				     	 CMQCFC.MQCACH_LAST_MSG_DATE, 
	    				     	 CMQCFC.MQCACH_LAST_MSG_TIME, 
	    				     	 CMQCFC.MQCACH_CHANNEL_START_DATE, 
	    				     	 CMQCFC.MQCACH_CHANNEL_START_TIME, 
	    				     	 CMQCFC.MQIACH_BYTES_SENT, 
	    				     	 CMQCFC.MQIACH_BYTES_RECEIVED, 
	    				     	 CMQCFC.MQIACH_BUFFERS_SENT, 
	    				     	 CMQCFC.MQIACH_BUFFERS_RECEIVED, 
	    				     	 CMQCFC.MQIACH_MCA_STATUS, 
	    				     	 CMQCFC.MQCACH_MCA_JOB_NAME, 
	    				     	 CMQCFC.MQCACH_MCA_USER_ID };
			request.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_ATTRS, attributes);

			PCFMessage[] responses = agent.send(request);

			// A short reply whose first message is not OK is treated as a failed inquiry and
			// rethrown as a PCFException carrying all responses, so pcfErrorHandler can inspect
			// their reason codes.
			if ((responses.length <= 2) && (responses[0].getCompCode() != CMQC.MQCC_OK))	
            {
                 throw new PCFException(responses[0].getCompCode(), responses[0].getReason(), responses);
            }	

			int i = 0;
			Object[] row = null;
			for (; i < responses.length; i++) 
			{
				// Responses that are not OK are skipped silently, and parsePCFMessage returns null
				// for channels the filter rejects, so those add no row.
				if (responses[i].getCompCode() == CMQC.MQCC_OK)
				{
					row = parsePCFMessage(responses[i], filter);
					if (row != null)
					{
						cells.add(row);
					}
				}
			}
			responses = null;
			row = null;
		} 
		catch (ArrayIndexOutOfBoundsException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);						
		}
		catch (NumberFormatException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);						
		}	    
		catch (PCFException e) 
		{ 
			ok = false;
			pcfErrorHandler(e);
		}
		catch (MQException e)
		{
			ok = false;
			JOptionPane.showMessageDialog(parent, 
						labels.getString("lbl.field.completioncode") + " = " + e.completionCode + "\n" +
						labels.getString("lbl.field.reasoncode")    + " = " + e.reasonCode,
					    labels.getString("popup.error"), 
					    JOptionPane.ERROR_MESSAGE);
			// reconnect waits 30 seconds, and if it fails it leaves agent null, which masterLoop
			// notices on its next pass.
			reconnect();
		}
	    catch (IOException e) 
	    {
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);	    	
	    }
	    catch (Exception e) 
	    {
			ok = false;
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);	    	
	    }		
		return ok;
	}
	
	/**
	 * Produces one table row of CWConstants.columnWidth.length cells; columnWidth needs at least
	 * 16 entries, or the ArrayIndexOutOfBoundsException reaches the catch in handlePCFMessages.
	 */
	private Object[] parsePCFMessage(PCFMessage msg, ChannelNameFilter filter)
	{
		int col = 0;
		int size = CWConstants.columnWidth.length;
		// Every cell starts as an empty string, so an attribute missing from the response shows up
		// as a blank cell rather than null.
		Object[] row = new Object[size];
		// initialize the array
		for (int i=0; i < size; i++)
		{
			row[i] = "";
		}
		
		try
		{
			// Get the channel name and figure out if we need to filter it
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_CHANNEL_NAME).trim();			
			// Returning null drops the whole row; handlePCFMessages adds only non-null rows.
			if (!filter.accept((String)row[0]))
			{
				return null;
			}
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		} 
		
		try
		{
			// In row[col++] = expr, Java evaluates the index and increments col before it
			// evaluates expr, so when a getter throws, that cell stays empty and later values
			// still land in their own columns.
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_CONNECTION_NAME).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			// Integer codes are turned into localized text here, so the table holds strings for
			// status, substate and MCA status, and Integer objects for the counters.
			row[col++] = getChannelStatus(msg.getIntParameterValue(CMQCFC.MQIACH_CHANNEL_STATUS));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = getChannelSubState(msg.getIntParameterValue(CMQCFC.MQIACH_CHANNEL_SUBSTATE));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = new Integer(msg.getIntParameterValue(CMQCFC.MQIACH_MSGS));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_LAST_MSG_DATE).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_LAST_MSG_TIME).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = new Integer(msg.getIntParameterValue(CMQCFC.MQIACH_BYTES_SENT));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = new Integer(msg.getIntParameterValue(CMQCFC.MQIACH_BYTES_RECEIVED));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = new Integer(msg.getIntParameterValue(CMQCFC.MQIACH_BUFFERS_SENT));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		

		try
		{
			row[col++] = new Integer(msg.getIntParameterValue(CMQCFC.MQIACH_BUFFERS_RECEIVED));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		

		try
		{
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_CHANNEL_START_DATE).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_CHANNEL_START_TIME).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		

		try
		{
			row[col++] = getMCAStatus(msg.getIntParameterValue(CMQCFC.MQIACH_MCA_STATUS));
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			// The user id is stored before the job name, the reverse of their order in the
			// request's attribute list.
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_MCA_USER_ID).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}		
		
		try
		{
			row[col++] = msg.getStringParameterValue(CMQCFC.MQCACH_MCA_JOB_NAME).trim();
		}
		catch (PCFException e)
		{
			e.printStackTrace();
		}

		return row;
	}
	
	/**
	 * Tears down the agent and the queue manager connection while ignoring their errors, waits 30
	 * seconds, then builds both again; on failure it shows a dialog and leaves agent null.
	 */
	private void reconnect()
	{
		// Disconnect everything, wait, then connect to the queue manager again
		try
		{
			if (agent != null) agent.disconnect();
		}
		catch (MQException me){}
		
		try
		{
			if (_qMgr != null) _qMgr.disconnect();
		}
		catch (MQException me){}
		
		agent = null;
		_qMgr = null;
		
		try 
		{ 
			// The sleep does not check working, so stopPlease cannot cut short this 30 second
			// wait.
			Thread.sleep(30000);
		} catch (InterruptedException e2) {}		
		
		try 
		{ 
			connect();
			// If connect succeeds but this constructor throws, _qMgr stays connected while agent
			// remains null, and the next reconnect disconnects it again.
			agent = new PCFMessageAgent(_qMgr);
		}
		catch (MQException e)
		{
			JOptionPane.showMessageDialog(parent, 
						labels.getString("lbl.field.completioncode") + " = " + e.completionCode + "\n" +
						labels.getString("lbl.field.reasoncode")    + " = " + e.reasonCode,
					    labels.getString("popup.error"), 
					    JOptionPane.ERROR_MESSAGE);
		}
		catch (MalformedURLException e1) 
		{
			JOptionPane.showMessageDialog(parent, e1.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
		catch (InvalidAlgorithmParameterException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
		catch (NoSuchAlgorithmException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
		catch (InstantiationException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
		catch (IllegalAccessException e)
		{
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);			
		}
	}
	
	/**
	 * Appends every response in the exception source to the error text; if any response carries
	 * MQRCCF_CHL_STATUS_NOT_FOUND, it shows a short warning naming the mask instead of the full
	 * dump.
	 */
	private void pcfErrorHandler(PCFException e)
	{
		StringBuffer sb = new StringBuffer(24 * 1024);
		sb.append("PCFException: \n");
		sb.append(labels.getString("popup.error") + ": '" + qm.monitorChlName + "'\n");
		
		boolean reasonIs3065 = false;
		// The cast relies on the exception source being the response array, as it is for the
		// PCFException thrown in handlePCFMessages.
		PCFMessage[] items = (PCFMessage[]) e.exceptionSource;
		for (int i=0; i < items.length; i++)
		{						
			sb.append(items[i] + "\n");
			if (items[i].getReason() == CMQCFC.MQRCCF_CHL_STATUS_NOT_FOUND)
			{
				reasonIs3065 = true;
			}
		}
		
		if (reasonIs3065)
		{						
			JOptionPane.showMessageDialog(parent, labels.getString("popup.msg.nochnlstatusfoundmatching") + " '" + chlNameMask + "'", labels.getString("popup.warning"), JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(parent, sb.toString(), labels.getString("popup.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Maps a channel status code to its localized label by comparing it with each MQCHS constant
	 * in turn.
	 */
	private String getChannelStatus(int status)
	{
		String result = null;
		if (status == CMQCFC.MQCHS_INACTIVE)
		{
			result = labels.getString("table.chl.status.inactive");
		}
		else if (status == CMQCFC.MQCHS_BINDING)
		{
			result = labels.getString("table.chl.status.binding");
		}
		else if (status == CMQCFC.MQCHS_STARTING)
		{
			result = labels.getString("table.chl.status.starting");
		}
		else if (status == CMQCFC.MQCHS_RUNNING)
		{
			result = labels.getString("table.chl.status.running");
		}
		else if (status == CMQCFC.MQCHS_STOPPING)
		{
			result = labels.getString("table.chl.status.stopping");
		}
		else if (status == CMQCFC.MQCHS_RETRYING)
		{
			result = labels.getString("table.chl.status.retrying");
		}
		else if (status == CMQCFC.MQCHS_STOPPED)
		{
			result = labels.getString("table.chl.status.stopped");
		}
		else if (status == CMQCFC.MQCHS_REQUESTING)
		{
			result = labels.getString("table.chl.status.requesting");
		}
		else if (status == CMQCFC.MQCHS_PAUSED)
		{
			result = labels.getString("table.chl.status.paused");
		}
		else if (status == CMQCFC.MQCHS_DISCONNECTED)
		{
			result = labels.getString("table.chl.status.disconnected");
		}
		else if (status == CMQCFC.MQCHS_INITIALIZING)
		{
			result = labels.getString("table.chl.status.initializing");
		}
		else if (status == CMQCFC.MQCHS_SWITCHING)
		{
			result = labels.getString("table.chl.status.switching");
		}
		else
		{
			// A code matching no branch, say 42, yields the unknown label followed by " [42]", so
			// raw values stay visible in the table.
			result = labels.getString("table.cell.unknown") + " [" + status + "]";
		}
		
		return result;
	}
	
	/**
	 * Same mapping approach as getChannelStatus, applied to the substate constants; unmatched
	 * values get the unknown label with the number in brackets.
	 */
	private String getChannelSubState(int state)
	{
		String result = null;
		if (state == CMQCFC.MQCHSSTATE_OTHER)
		{
			result = labels.getString("table.chl.substate.other");
		}
		else if (state == CMQCFC.MQCHSSTATE_END_OF_BATCH)
		{
			result = labels.getString("table.chl.substate.endofbatch");
		}
		else if (state == CMQCFC.MQCHSSTATE_SENDING)
		{
			result = labels.getString("table.chl.substate.sending");
		}
		else if (state == CMQCFC.MQCHSSTATE_RECEIVING)
		{
			result = labels.getString("table.chl.substate.receiving");
		}
		else if (state == CMQCFC.MQCHSSTATE_SERIALIZING)
		{
			result = labels.getString("table.chl.substate.serializing");
		}
		else if (state == CMQCFC.MQCHSSTATE_RESYNCHING)
		{
			result = labels.getString("table.chl.substate.resyncing");
		}
		else if (state == CMQCFC.MQCHSSTATE_HEARTBEATING)
		{
			result = labels.getString("table.chl.substate.heartbeating");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_SCYEXIT)
		{
			result = labels.getString("table.chl.substate.insecurityexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_RCVEXIT)
		{
			result = labels.getString("table.chl.substate.inreceiveexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_SENDEXIT)
		{
			result = labels.getString("table.chl.substate.insendexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_MSGEXIT)
		{
			result = labels.getString("table.chl.substate.inmsgexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_MREXIT)
		{
			result = labels.getString("table.chl.substate.inmrexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_CHADEXIT)
		{
			result = labels.getString("table.chl.substate.inchadexit");
		}
		else if (state == CMQCFC.MQCHSSTATE_NET_CONNECTING)
		{
			result = labels.getString("table.chl.substate.netconnecting");
		}
		else if (state == CMQCFC.MQCHSSTATE_SSL_HANDSHAKING)
		{
			result = labels.getString("table.chl.substate.sslhandshaking");
		}
		else if (state == CMQCFC.MQCHSSTATE_NAME_SERVER)
		{
			result = labels.getString("table.chl.substate.nameserver");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_MQPUT)
		{
			result = labels.getString("table.chl.substate.inmqput");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_MQGET)
		{
			result = labels.getString("table.chl.substate.inmqget");
		}
		else if (state == CMQCFC.MQCHSSTATE_IN_MQI_CALL)
		{
			result = labels.getString("table.chl.substate.inmqicall");
		}
		else if (state == CMQCFC.MQCHSSTATE_COMPRESSING)
		{
			result = labels.getString("table.chl.substate.compressing");
		}
		else
		{
			result = labels.getString("table.cell.unknown") + " [" + state + "]";
		}
		return result;
	}
	
	/**
	 * Reuses the channel status labels for stopped and running, so these two MCA states look
	 * identical to the channel states of the same name.
	 */
	private String getMCAStatus(int status)
	{
		String result = null;
		
		if (status == CMQCFC.MQMCAS_STOPPED)
		{
			result = labels.getString("table.chl.status.stopped");
		}
		else if (status == CMQCFC.MQMCAS_RUNNING)
		{
			result = labels.getString("table.chl.status.running");
		}
		else
		{
			result = labels.getString("table.cell.unknown") + " [" + status + "]";
		}
		
		return result;
	}
    
	/**
	 * A convenience method to return the current timestamp
	 */
	private long timeIs() 
	{ 
		return new Date().getTime(); 
	}  
	 
	/**
	 * A convenience method to sleep for the monitoring interval
	 */
	private void nowSleeping() 
	{
		endTime = timeIs();
		// Multiplying by 1000L keeps the arithmetic in long; with a refresh of 10 and a pass that
		// took 3200 ms, the wait is 10000 - 3200 = 6800 ms.
		long sleepTime = (qm.refreshRate*1000L) - (endTime - startTime);
		// A pass that overran its interval still gets a minimum wait, which the 250 ms steps below
		// round up to one 250 ms nap.
		if (sleepTime <= 0) sleepTime = 20;
		try 
		{
			// The wait is taken in 250 ms slices so that stopPlease takes effect quickly, but it
			// rounds up: 6800 ms needs 28 slices, which is 7000 ms in all.
			while ((sleepTime > 0) && working)
			{
				Thread.sleep(250);
				sleepTime -= 250;
			}
		} catch (InterruptedException e) {}	
		// Restarting the clock after the sleep makes the next pass measure only its own work time.
		startTime = timeIs();
	}
	
	/**
	 * Only clears the flag; the loop notices it at the next 250 ms sleep check or at the next loop
	 * test, and it cannot interrupt a request already in progress or the wait inside reconnect.
	 */
	public void stopPlease()
	{
		working = false;
	}
}
