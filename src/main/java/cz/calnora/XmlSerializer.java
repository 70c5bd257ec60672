/*
 * Writes XML text straight to a Writer, tracking whether the last start tag still lacks its
 * closing ">" so that attributes can still be added to it. setOutput must be called before any
 * other method. attribute is only valid right after startTag, because startTag, endTag, text and
 * xml each close a pending tag first.
 */
package cz.calnora;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class XmlSerializer {
    private Writer writer = null;
    /**
     * True when no start tag is pending. It starts true so that the first startTag writes no stray
     * ">".
     */
    private boolean isClosed = true;

    public void setOutput(StringWriter writer) {
        this.writer = writer;
    }

    public void attribute(String name, String value) throws IOException {
        // A null value drops the whole attribute, name included.
        if(value != null) {
            writer.write(' ');
            writer.write(name);
            writer.write("=\"");
            writer.write(TextUtils.htmlEncode(value));
            writer.write('\"');
        }
    }

    public void startTag(String name)throws IOException {
        if(!isClosed) writer.write(">");
        writer.write("<");
        writer.write(name);
        isClosed = false;
    }

    /**
     * An element with no content comes out as "<a></a>", never self-closed.
     */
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
        writer.write(TextUtils.htmlEncode(text));
    }

    public void xml(String xml) throws IOException {
        if(!isClosed) {
            writer.write(">");
            isClosed = true;
        }
        // Written as given, with no escaping, unlike text.
        writer.write(xml);
    }

    public void flush() throws IOException {
        writer.flush();
    }
}
