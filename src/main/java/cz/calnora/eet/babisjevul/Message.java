/*
 * Holds one stored message: id, creation time, source, destination, subject and body. The fields
 * are package-private, and JobServiceEet reads source directly.
 */
package cz.calnora.eet.babisjevul;

public class Message {
    long messageId;
    long createdAt;
    String source;
    String destination;
    String subject;
    String body;

    public Message() {}


    @Override
    public String toString() {

        return "Message{" +
                " id=" + messageId +
                " src=" + source +
                " dst=" + destination +
                " subject=" + subject +
                "\n body='" + body +
                '}';

    }

    /**
     * createdAt is set to the current time, while messageId stays 0 in this constructor.
     */
    public Message(String src, String dst, String subject, String body) {
        this.createdAt = System.currentTimeMillis();
        this.source = src;
        this.destination = dst;
        this.subject = subject;
        this.body = body;
    }
}
