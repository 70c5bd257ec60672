/*
 * Connects the app's Message objects and the local EetDb store to a mailbox reached through
 * GoogleMail. The constructor picks the account address and initialises GoogleMail. Reads of
 * lists, bodies and attachments go straight to the service. When a save or send call throws, the
 * message is inserted into EetDb instead. The resave and resend methods delete the stored copy by
 * messageId only after the service call returns.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.util.Base64;
import com.google.api.client.util.StringUtils;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;

import cz.calnora.FileInfo;
import cz.calnora.email.GoogleMail;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GmailHelper
{
	private GoogleMail email;
	/**
	 * Id of the "EET" label, looked up on the first save and reused afterwards; it stays null
	 * while the lookup keeps failing.
	 */
	private String labelId;
	private Context context;
	
	public GmailHelper(Context a_context)
	{
		context = a_context;
		email = new GoogleMail();
		
		// The last signed-in Google account wins; the configured address is used when nobody is
		// signed in or the account has no email.
		GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(a_context);
		String userEmail = (acc != null) ? acc.getEmail() : null;

		if (userEmail == null) {userEmail = Configuration.getEmail(a_context);}

		email.init(a_context, userEmail);
	}
	
	/**
	 * Parses a mail Date header into epoch milliseconds, using English so day and month names
	 * parse whatever the device language is; text that doesn't match the pattern gives 0.
	 */
	private long gmailDateToTime(String a_date)
	{
		long ret = 0;

		try
		{
		    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		    
		    ret = sdf.parse(a_date).getTime();
		}
		catch (ParseException e) {e.printStackTrace();}
		
		return ret;
	}

	public List<FileInfo> loadListMessages(String a_query) throws IOException
	{
		List<FileInfo> ret = new ArrayList<>();
		List<com.google.api.services.gmail.model.Message> list;
		
		list = email.loadListMessages("me", "EET", a_query);
		
		for (com.google.api.services.gmail.model.Message msg : list)
		{
			String id = msg.getId();
			long size = msg.getSizeEstimate();
			long date = 0;
			String subject = null;
			
			MessagePart part = msg.getPayload();
			
			// Headers match by exact, case-sensitive name, so a message without Subject gets a
			// null subject and one without Date a time of 0.
			for (MessagePartHeader h : part.getHeaders())
			{
				String value = h.getValue();
				switch (h.getName())
				{
					case "Subject": subject = value; break;
					case "Date":
					{
						date = gmailDateToTime(value); 
						break;
					}
				}
			}
			
			FileInfo f = new FileInfo(id, subject, size, date);
			ret.add(f);
		}
		
		return ret;
	}
	
	public String[] loadMessageAttachments(String a_id, String a_folder) throws IOException
	{
		return GoogleMail.getAttachments(email.mService, "me", a_id, a_folder);
	}
	
	public String loadMessageBody(String a_id) throws IOException
	{
		com.google.api.services.gmail.model.Message msg;
		
		msg = email.loadMessage("me", a_id);
		MessagePart part = msg.getPayload();
		MessagePartBody partBody = part.getBody();
		// Only the top-level payload body is decoded and read as UTF-8; nested parts are not
		// visited.
		byte[] d = Base64.decodeBase64(partBody.getData());
		
		return StringUtils.newStringUtf8(d);
	}

	public void resaveMessage(Message a_message)
	{
		try
		{
			if (labelId == null) {labelId = email.getLabelId("EET");}
			email.saveMessage(a_message.destination, a_message.source, a_message.subject, a_message.body, labelId);
			
			EetDb eetDb = new EetDb();
			eetDb.deleteMessageById(context, a_message.messageId);
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public void resendMessage(Message a_message)
	{
		try
		{
			email.sendMessage(a_message.destination, a_message.source, a_message.subject, a_message.body);
			
			EetDb eetDb = new EetDb();
			eetDb.deleteMessageById(context, a_message.messageId);
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public void saveMessage(Message a_message)
	{
		try
		{
			if (labelId == null) {labelId = email.getLabelId("EET");}
			email.saveMessage(a_message.destination, a_message.source, a_message.subject, a_message.body, labelId);
		}
		catch (Exception e)
		{
			// A failed save keeps the message in EetDb, from where resaveMessage later deletes it
			// after a successful save.
			EetDb demodb = new EetDb();
			demodb.insertMessage(context, a_message);
		}
	}
	
	public void sendMessage(Message a_message)
	{
		try
		{
			// Missing addresses default to the configured email and are written into the passed
			// message, so a copy stored after a failure keeps them.
			if (a_message.destination == null) {a_message.destination = Configuration.getEmail(context);}
			if (a_message.source == null) {a_message.source = Configuration.getEmail(context);}
			email.sendMessage(a_message.destination, a_message.source, a_message.subject, a_message.body);
		}
		catch (Exception e)
		{
			EetDb demodb = new EetDb();
			demodb.insertMessage(context, a_message);
		}
	}
}
