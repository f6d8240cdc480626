package org.daltalia.plugins.core.impl.model.data;

import java.io.InputStream;
import java.util.Date;

/**
 * Basic model for the transmission of binary flow
 */
public class Binary
{
    private String _mimeType;
    /**
     * The stream is held as given, not copied or read here; whoever consumes it is responsible for
     * closing it, and it can normally be read only once.
     */
    private InputStream _inputStream;
    /**
     * Defaults to 0 until set; nothing ties this value to the stream's actual byte count.
     */
    private long _length;
    private String _encoding;
    private Date _lastModification;
    private String _fileName;

    /**
     * Get the mime type of the document
     * @return the mime type of the document
     */
    public String getMimeType()
    {
        return _mimeType;
    }

    /**
     * Set the mime type of the document
     * @param mimeType the mime type of the document
     */
    public void setMimeType(String mimeType)
    {
        // Every field accepts null; no validation is done by any setter.
        this._mimeType = mimeType;
    }

    /**
     * Get the document content.
     * @return the document content
     */
    public InputStream getInputStream()
    {
        return _inputStream;
    }

    /**
     * Set the document content.
     * @param inputStream the document content
     */
    public void setInputStream(InputStream inputStream)
    {
        // A second call replaces the held stream without closing the previous one.
        this._inputStream = inputStream;
    }

    /**
     * Get the document length
     * @return the document length
     */
    public long getLength()
    {
        return _length;
    }

    /**
     * Set the document length
     * @param length the document length
     */
    public void setLength(long length)
    {
        this._length = length;
    }

    /**
     * Get the encoding
     * @return the encoding
     */
    public String getEncoding()
    {
        return _encoding;
    }

    /**
     * Set the encoding
     * @param encoding the encoding
     */
    public void setEncoding(String encoding)
    {
        this._encoding = encoding;
    }

    /**
     * Get the last modification date
     * @return the last modification date
     */
    public Date getLastModification()
    {
        return _lastModification;
    }

    /**
     * Set the last modification date
     * @param lastModification the last modification date
     */
    public void setLastModification(Date lastModification)
    {
        // The Date reference is stored as passed, so later changes to that object show through
        // this getter.
        this._lastModification = lastModification;
    }

    /**
     * Get the file name
     * @return the file name
     */
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * Set the file name
     * @param fileName the file name 
     */
    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }
}
