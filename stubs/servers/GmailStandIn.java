/*
 * Stands in for the Gmail REST API (https://www.googleapis.com/gmail/v1/users/...), reached through
 * the "serverHost" setting on the stand-in servers' port (StandInServers registers it), with only
 * the calls the app's GoogleMail makes: labels list and create; messages send, insert, modify,
 * list (by label ids and q "subject:<text>"), get (metadata or full) and attachments get.
 * A mailbox per user is kept in memory. The user is the one the bearer token names (the sign-in
 * stand-in's GoogleAuthUtil makes a token of the address). A sent message lands in the sender's
 * mailbox (SENT) and in each recipient's (INBOX). The raw MIME is parsed with JavaMail: headers,
 * a one-part body in payload.body.data, files as parts with a filename and body.attachmentId.
 * Tests: mailbox(user) lists the messages as "get" in full format answers them, newest first.
 */
package servers;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class GmailStandIn implements HttpHandler {
    public static final String PATH = "/gmail/v1/users/";

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static class Mailbox {
        final List<Message> messages = new ArrayList<>();
        /**
         * Only INBOX and SENT exist here, while a real Gmail mailbox also has system labels such
         * as TRASH, SPAM, DRAFT, UNREAD, STARRED and IMPORTANT.
         */
        final List<Label> labels = new ArrayList<>(List.of(new Label().setId("INBOX").setName("INBOX").setType("system"),
                new Label().setId("SENT").setName("SENT").setType("system")));
        final Map<String, byte[]> attachments = new HashMap<>();
    }

    /** A request the server refuses with an HTTP status. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    /** Empties every mailbox (a new start of the servers). */
    static synchronized void clear() {
        mailboxes.clear();
    }

    /** The user's messages, newest first, in full format with their label ids. */
    public static synchronized List<Message> mailbox(String user) {
        List<Message> list = new ArrayList<>(box(user).messages);
        Collections.reverse(list);
        return list;
    }

    private static Mailbox box(String user) {
        return mailboxes.computeIfAbsent(user.toLowerCase(Locale.ROOT), u -> new Mailbox());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(exchange);
        } catch (Refusal r) {
            status = r.status;
            // Gmail's error body also carries an errors list and a status name; this one has only
            // the code and the message.
            reply = "{\"error\":{\"code\":" + status + ",\"message\":" + JSON.toString(r.getMessage()) + "}}";
        } catch (Exception e) {
            status = 500;
            reply = "{\"error\":{\"code\":500,\"message\":" + JSON.toString("Stand-in server error: " + e) + "}}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static synchronized String answer(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer "))
            throw new Refusal(401, "Login Required");
        // Any token that decodes as base64url is taken as the address without any check. A token
        // that does not decode makes the decoder throw IllegalArgumentException, which handle
        // answers with 500 where Gmail answers 401.
        String owner = new String(Base64.getUrlDecoder().decode(authorization.substring(7).trim()), StandardCharsets.UTF_8);
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        if (!path[0].equals("me") && !path[0].equalsIgnoreCase(owner))
            throw new Refusal(403, "Delegation denied for " + owner);
        Mailbox box = box(owner);
        String route = exchange.getRequestMethod() + " " + String.join("/", List.of(path).subList(1, path.length))
                .replaceAll("^messages/(?!send$)[^/]+", "messages/{id}").replaceAll("^messages/\\{id}/attachments/.+", "messages/{id}/attachments/{id}");
        switch (route) {
            case "GET labels":
                return JSON.toString(new ListLabelsResponse().setLabels(box.labels));
            case "POST labels": {
                Label label = JSON.fromString(request, Label.class);
                // A name that is already in use gets a second label here, where Gmail refuses it
                // with 409.
                label.setId("Label_" + ids.incrementAndGet()).setType("user");
                box.labels.add(label);
                return JSON.toString(label);
            }
            case "POST messages/send":
                return JSON.toString(summary(send(owner, JSON.fromString(request, Message.class))));
            case "POST messages": {
                Message insert = JSON.fromString(request, Message.class);
                byte[] raw = insert.decodeRaw();
                return JSON.toString(summary(store(box, parse(raw), raw.length, insert.getLabelIds())));
            }
            case "POST messages/{id}/modify": {
                Message message = find(box, path[2]);
                ModifyMessageRequest modify = JSON.fromString(request, ModifyMessageRequest.class);
                Set<String> labels = new LinkedHashSet<>(message.getLabelIds());
                if (modify.getAddLabelIds() != null) labels.addAll(modify.getAddLabelIds());
                if (modify.getRemoveLabelIds() != null) labels.removeAll(modify.getRemoveLabelIds());
                // Label ids are not checked against the mailbox's labels, so an unknown id is
                // simply added here, where Gmail answers 400.
                message.setLabelIds(new ArrayList<>(labels));
                return JSON.toString(summary(message));
            }
            // maxResults and pageToken are ignored: every match comes back in one page with no
            // nextPageToken. A q without the subject: prefix filters nothing, and subject matching
            // is a case-insensitive substring test rather than Gmail's search syntax.
            case "GET messages": {
                List<Message> found = new ArrayList<>();
                String labelIds = query.getOrDefault("labelIds", "");
                String q = query.getOrDefault("q", "");
                String subject = q.startsWith("subject:") ? q.substring(8).toLowerCase(Locale.ROOT) : "";
                for (Message m : box.messages) {
                    if ((labelIds.isEmpty() || m.getLabelIds().containsAll(List.of(labelIds.split(","))))
                            && header(m.getPayload(), "Subject").toLowerCase(Locale.ROOT).contains(subject))
                        found.add(0, new Message().setId(m.getId()).setThreadId(m.getThreadId()));
                }
                return JSON.toString(new ListMessagesResponse().setMessages(found.isEmpty() ? null : found)
                        .setResultSizeEstimate((long) found.size()));
            }
            case "GET messages/{id}": {
                Message message = find(box, path[2]);
                // Every format other than metadata, including minimal and raw, gets the full
                // stored message. metadataHeaders is ignored, so all headers come back, and
                // snippet, historyId and internalDate are never set.
                if (!"metadata".equals(query.get("format")))
                    return JSON.toString(message);
                MessagePart payload = message.getPayload();
                return JSON.toString(summary(message).setSizeEstimate(message.getSizeEstimate()).setPayload(
                        new MessagePart().setMimeType(payload.getMimeType()).setHeaders(payload.getHeaders())));
            }
            case "GET messages/{id}/attachments/{id}": {
                find(box, path[2]);
                byte[] data = box.attachments.get(path[4]);
                if (data == null)
                    throw new Refusal(404, "Requested entity was not found.");
                return JSON.toString(new MessagePartBody().setSize(data.length).encodeData(data));
            }
            default:
                throw new Refusal(404, "Not Found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        }
    }

    /** Files the message in the sender's mailbox and delivers it to each recipient's; returns the sender's copy. */
    private static Message send(String owner, Message request) throws Exception {
        byte[] raw = request.decodeRaw();
        MimeMessage mime = parse(raw);
        Address[] addresses = mime.getAllRecipients();
        Set<String> recipients = new LinkedHashSet<>();
        for (Address address : addresses == null ? new Address[0] : addresses)
            recipients.add(((InternetAddress) address).getAddress().toLowerCase(Locale.ROOT));
        if (recipients.isEmpty())
            throw new Refusal(400, "Invalid To header");
        List<String> ownLabels = new ArrayList<>(List.of("SENT"));
        if (recipients.remove(owner.toLowerCase(Locale.ROOT)))
            ownLabels.add("INBOX");
        for (String recipient : recipients) {
            // A recipient's copy carries only INBOX, without the UNREAD label Gmail gives a
            // received message.
            store(box(recipient), mime, raw.length, List.of("INBOX"));
        }
        return store(box(owner), mime, raw.length, ownLabels);
    }

    private static Message store(Mailbox box, MimeMessage mime, int size, List<String> labelIds) throws Exception {
        // Each message is its own thread (threadId equals id), whereas Gmail joins a reply into
        // the thread of the message it answers.
        String id = String.format("%016x", ids.incrementAndGet());
        Message message = new Message().setId(id).setThreadId(id).setSizeEstimate(size)
                .setLabelIds(new ArrayList<>(labelIds == null ? List.<String>of() : labelIds))
                .setPayload(part(box, mime, ""));
        box.messages.add(message);
        return message;
    }

    private static MimeMessage parse(byte[] raw) throws Refusal {
        if (raw == null)
            throw new Refusal(400, "'raw' RFC822 payload message string or uploading message via /upload/* URL required");
        try {
            return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
        } catch (MessagingException e) {
            throw new Refusal(400, "Invalid RFC 822 message: " + e.getMessage());
        }
    }

    /** The part as Gmail describes it: headers, a body's data or an attachment id, and sub-parts. */
    private static MessagePart part(Mailbox box, Part mime, String partId) throws Exception {
        List<MessagePartHeader> headers = new ArrayList<>();
        for (Enumeration<?> e = mime.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = (Header) e.nextElement();
            headers.add(new MessagePartHeader().setName(h.getName()).setValue(decode(h.getValue())));
        }
        String filename = mime.getFileName() == null ? "" : mime.getFileName();
        MessagePart part = new MessagePart().setPartId(partId).setHeaders(headers).setFilename(filename)
                .setMimeType(new ContentType(mime.getContentType()).getBaseType().toLowerCase(Locale.ROOT));
        if (mime.isMimeType("multipart/*")) {
            Multipart multipart = new MimeMultipart(mime.getDataHandler().getDataSource());
            List<MessagePart> parts = new ArrayList<>();
            for (int i = 0; i < multipart.getCount(); i++)
                parts.add(part(box, multipart.getBodyPart(i), (partId.isEmpty() ? "" : partId + ".") + i));
            return part.setParts(parts).setBody(new MessagePartBody().setSize(0));
        }
        byte[] data = mime.getInputStream().readAllBytes();
        MessagePartBody body = new MessagePartBody().setSize(data.length);
        if (filename.isEmpty()) {
            body.encodeData(data);
        } else {
            String attachmentId = "ANGjdJ" + ids.incrementAndGet();
            box.attachments.put(attachmentId, data);
            body.setAttachmentId(attachmentId);
        }
        return part.setBody(body);
    }

    private static String decode(String value) {
        try {
            return MimeUtility.decodeText(MimeUtility.unfold(value));
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String header(MessagePart part, String name) {
        for (MessagePartHeader h : part.getHeaders())
            if (h.getName().equalsIgnoreCase(name))
                return h.getValue();
        return "";
    }

    private static Message find(Mailbox box, String id) throws Refusal {
        for (Message m : box.messages)
            if (m.getId().equals(id))
                return m;
        throw new Refusal(404, "Requested entity was not found.");
    }

    /** What send, insert and modify answer: the id, thread and labels. */
    private static Message summary(Message message) {
        return new Message().setId(message.getId()).setThreadId(message.getThreadId()).setLabelIds(message.getLabelIds());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.merge(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "", (a, b) -> a + "," + b);
            }
        }
        return map;
    }
}
