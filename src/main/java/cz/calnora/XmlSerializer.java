package cz.calnora;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class XmlSerializer {
    private Writer writer = null;
    private boolean isClosed = true;

    public void setOutput(StringWriter writer) {
        this.writer = writer;
    }

    public void attribute(String name, String value) throws IOException {
        if(value != null) {
            writer.write(' ');
            writer.write(name);
            writer.write("=\"");
            writer.write(escape(value));
            writer.write('\"');
        }
    }

    public void startTag(String name)throws IOException {
        if(!isClosed) writer.write(">");
        writer.write("<");
        writer.write(name);
        isClosed = false;
    }

    public void endTag(String name) throws IOException {
        if(!isClosed) {
            writer.write(">");
            isClosed = true;
        }
        writer.write("</");
        writer.write(name);
        writer.write('>');
    }

    public void text(String text) throws IOException {
        if(!isClosed) {
            writer.write(">");
            isClosed = true;
        }
        writer.write(escape(text));
    }

    public void xml(String xml) throws IOException {
        if(!isClosed) {
            writer.write(">");
            isClosed = true;
        }
        writer.write(xml);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
