package org.daltalia.core.ui.mail;

import java.util.ArrayList;
import java.util.List;

import org.daltalia.core.util.I18nUtils;
import org.daltalia.runtime.i18n.I18nizableText;

/**
 * Builds the HTML body of the mails sent by the application.
 */
public final class StandardMailBodyHelper
{
    private StandardMailBodyHelper()
    {
        // Empty
    }

    /**
     * Start building an HTML mail body
     * @return the builder
     */
    public static MailBodyBuilder newHTMLBody()
    {
        return new MailBodyBuilder();
    }

    /**
     * Builder of an HTML mail body: a title, messages and a link.
     */
    public static class MailBodyBuilder
    {
        /**
         * The title starts empty rather than null, because build escapes it unconditionally.
         */
        private String _title = "";
        private final List<I18nizableText> _messages = new ArrayList<>();
        /**
         * While the URL stays null, build writes no link paragraph.
         */
        private String _linkURL;
        private I18nizableText _linkText;
        /**
         * A null language makes I18nUtils fall back to English.
         */
        private String _language;

        /**
         * Set the title
         * @param title the title
         * @return this builder
         */
        public MailBodyBuilder withTitle(String title)
        {
            _title = title;
            return this;
        }

        /**
         * Add a message, as a paragraph
         * @param message the message
         * @return this builder
         */
        public MailBodyBuilder addMessage(I18nizableText message)
        {
            _messages.add(message);
            return this;
        }

        /**
         * Set the link
         * @param url the link URL
         * @param text the link text
         * @return this builder
         */
        public MailBodyBuilder withLink(String url, I18nizableText text)
        {
            _linkURL = url;
            _linkText = text;
            return this;
        }

        /**
         * Set the language of the texts
         * @param language the language
         * @return this builder
         */
        public MailBodyBuilder withLanguage(String language)
        {
            _language = language;
            return this;
        }

        /**
         * Build the body
         * @return the HTML page
         */
        public String build()
        {
            // The shared instance exists only once the container has created the I18nUtils
            // component, so build must run after that.
            I18nUtils i18nUtils = I18nUtils.getInstance();
            // The title serves as both the page title and the heading, and it is escaped in each
            // place.
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(_escape(_title)).append("</title></head><body><h1>").append(_escape(_title)).append("</h1>");

            for (I18nizableText message : _messages)
            {
                // The translated text is escaped, so markup in a catalogue message appears as
                // text.
                html.append("<p>").append(_escape(i18nUtils.translate(message, _language))).append("</p>");
            }

            if (_linkURL != null)
            {
                // The URL is escaped so that a double quote in it cannot end the href attribute.
                html.append("<p><a href=\"").append(_escape(_linkURL)).append("\">").append(_escape(i18nUtils.translate(_linkText, _language))).append("</a></p>");
            }

            return html.append("</body></html>").toString();
        }

        private static String _escape(String text)
        {
            // & is replaced first so that the entities added next are not escaped twice: "<"
            // becomes "&lt;", not "&amp;lt;".
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
