/*
 * Wraps the Gmail API for one signed-in account. init must run first, because every instance
 * method goes through mService, which init builds from an OAuth2 credential holding the scopes in
 * SCOPES. Outgoing mail is built as a JavaMail MimeMessage by createEmail and turned into a raw
 * Gmail Message by toMessage. It is then sent, inserted under a label, or sent and labelled "EET".
 * Reading goes the other way: loadListMessages pages through one label's messages, loadMessage
 * fetches one message in full, and the static getAttachments writes a message's attachments to
 * disk. Labels are found by name, or created on demand, by getLabelId.
 */
package cz.calnora.email;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends, stores and reads messages of the signed-in Google account through the Gmail API.
 */
public class GoogleMail
{
	/**
	 * OAuth scopes for the credential: sending, label management, the account's address, and
	 * modifying messages. The modify scope covers adding a label to an already sent message, as
	 * sendMessageAsText does.
	 */
	private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.send",
			"https://www.googleapis.com/auth/gmail.labels", "https://www.googleapis.com/auth/userinfo.email",
			"https://www.googleapis.com/auth/gmail.modify" };

	/**
	 * Null until init runs, so any other instance method called before init fails with a
	 * NullPointerException.
	 */
	public Gmail mService;

	public void init(Context context, String accountEmail)
	{
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
		credential.setSelectedAccountName(accountEmail);
		// The root URL comes from Configuration.getServerUrl, with Gmail's own root passed in as
		// the fallback; the application name is sent with each request.
		mService = new Gmail.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
				.setRootUrl(Configuration.getServerUrl(context, Gmail.DEFAULT_ROOT_URL)).setApplicationName("EET").build();
	}

	public List<Message> loadListMessages(String userId, String labelName, String query) throws IOException
	{
		List<Message> ret = new ArrayList<>();
		// The label name is resolved first, so a label that does not exist yet is created and
		// lists nothing, instead of the call failing.
		String labelId = getLabelId(labelName);
		String pageToken = null;
		do
		{
			// The list response carries only ids, so each id is fetched again below. The loop
			// follows nextPageToken until a page returns none; for example, pages of 100 and 30
			// ids give 130 fetches.
			ListMessagesResponse response = mService.users().messages().list(userId)
					.setLabelIds(Collections.singletonList(labelId)).setQ(query).setPageToken(pageToken).execute();
			// A page with no messages gives null here rather than an empty list.
			if (response.getMessages() != null)
			{
				for (Message m : response.getMessages())
				{
					// Format "metadata" returns headers and labels without the body; loadMessage
					// fetches the full message.
					ret.add(mService.users().messages().get(userId, m.getId()).setFormat("metadata").execute());
				}
			}
			pageToken = response.getNextPageToken();
		}
		while (pageToken != null);
		return ret;
	}

	public Message loadMessage(String userId, String id) throws IOException
	{
		return mService.users().messages().get(userId, id).execute();
	}

	/** Saves the attachments of the message into folder and returns their paths. */
	public static String[] getAttachments(Gmail service, String userId, String msgId, String folder) throws IOException
	{
		List<String> ret = new ArrayList<>();
		Message message = service.users().messages().get(userId, msgId).execute();
		// Only top-level parts are walked. A payload with no parts list yields an empty array.
		List<MessagePart> parts = message.getPayload().getParts();
		if (parts != null)
		{
			for (MessagePart part : parts)
			{
				// Parts with no file name are skipped as body text.
				if (part.getFilename() == null || part.getFilename().isEmpty()) {continue;}
				MessagePartBody body = service.users().messages().attachments()
						.get(userId, msgId, part.getBody().getAttachmentId()).execute();
				// Only the last path component of the part's file name is kept, so the file is
				// written directly into folder. An existing file of that name is overwritten.
				File file = new File(folder, new File(part.getFilename()).getName());
				try (FileOutputStream out = new FileOutputStream(file))
				{
					// Attachment data comes as URL-safe Base64, and it is decoded before being
					// written.
					out.write(Base64.decodeBase64(body.getData()));
				}
				ret.add(file.getPath());
			}
		}
		return ret.toArray(new String[0]);
	}

	/** The id of the label of that name; the label is created when it does not exist yet. */
	public String getLabelId(String name) throws IOException
	{
		// Labels are always listed and created for "me", whatever userId the list methods were
		// given.
		List<Label> labels = mService.users().labels().list("me").execute().getLabels();
		if (labels != null)
		{
			for (Label label : labels)
			{
				// Names match exactly and case-sensitively; the first match wins.
				if (name.equals(label.getName())) {return label.getId();}
			}
		}
		// A new label is shown in the label list, and its messages are shown in the message list.
		return mService.users().labels().create("me", new Label().setName(name)
				.setLabelListVisibility("labelShow").setMessageListVisibility("show")).execute().getId();
	}

	public void saveMessage(String to, String from, String subject, String body, String labelId) throws IOException, MessagingException
	{
		// insert stores the message in the mailbox under the given label without sending it.
		Message message = toMessage(createEmail(to, from, subject, body, null));
		message.setLabelIds(Collections.singletonList(labelId));
		mService.users().messages().insert("me", message).execute();
	}

	public void sendMessage(String to, String from, String subject, String body) throws IOException, MessagingException
	{
		mService.users().messages().send("me", toMessage(createEmail(to, from, subject, body, null))).execute();
	}

	/**
	 * Sends the message and files it under the label "EET", where the import looks: an XML file
	 * goes as the message's own text (the import reads the body), any other file as an attachment.
	 */
	public void sendMessageAsText(String to, String from, String subject, String body, String filePath) throws IOException, MessagingException
	{
		// The check is a suffix match of the path against Utils.MIME_XML[1]. When it matches, the
		// file's content replaces body and nothing is attached; otherwise body is the text and the
		// file becomes the attachment.
		boolean xml = filePath.endsWith(Utils.MIME_XML[1]);
		Message sent = mService.users().messages().send("me", toMessage(createEmail(to, from, subject,
				xml ? Utils.loadFile(filePath) : body, xml ? null : filePath))).execute();
		// The label is added by a second call after sending, so if this call fails the message
		// stays sent but unlabelled.
		mService.users().messages().modify("me", sent.getId(),
				new ModifyMessageRequest().setAddLabelIds(Collections.singletonList(getLabelId("EET")))).execute();
	}

	private static MimeMessage createEmail(String to, String from, String subject, String body, String filePath) throws MessagingException
	{
		// An empty Properties object and no authenticator are enough, because the session only
		// builds and serializes the message; the Gmail API does the transport.
		MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
		email.setFrom(new InternetAddress(from));
		email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
		email.setSubject(subject, "UTF-8");
		// Without a file the message is single-part text; with a file it is multipart, with the
		// text first and the file second.
		if (filePath == null)
		{
			email.setText(body, "UTF-8");
			return email;
		}
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new FileDataSource(filePath)));
		// The attachment is named after the file's last path component.
		attachment.setFileName(new File(filePath).getName());
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(text);
		multipart.addBodyPart(attachment);
		email.setContent(multipart);
		return email;
	}

	private static Message toMessage(MimeMessage email) throws IOException, MessagingException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		email.writeTo(buffer);
		// The raw field holds the whole RFC 822 message, serialized by writeTo and then encoded as
		// URL-safe Base64.
		return new Message().setRaw(Base64.encodeBase64URLSafeString(buffer.toByteArray()));
	}
}
