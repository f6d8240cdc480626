package org.daltalia.core.util.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Properties;

import org.daltalia.runtime.config.Config;

/**
 * Sends mails through the SMTP server of the settings (<code>smtp.mail.host</code> and <code>smtp.mail.port</code>).
 */
public final class SendMailHelper
{
    private SendMailHelper()
    {
        // Empty
    }

    /**
     * Start building a mail
     * @return the builder
     */
    public static MailBuilder newMail()
    {
        return new MailBuilder();
    }

    /**
     * Builder of a mail with a plain text and an HTML alternative.
     */
    public static class MailBuilder
    {
        private String _subject;
        private String _textBody;
        private String _htmlBody;
        private String _sender;
        private String _recipient;

        /**
         * Set the subject
         * @param subject the subject
         * @return this builder
         */
        public MailBuilder withSubject(String subject)
        {
            _subject = subject;
            return this;
        }

        /**
         * Set the plain text body
         * @param textBody the text
         * @return this builder
         */
        public MailBuilder withTextBody(String textBody)
        {
            _textBody = textBody;
            return this;
        }

        /**
         * Set the HTML body
         * @param htmlBody the HTML page
         * @return this builder
         */
        public MailBuilder withHTMLBody(String htmlBody)
        {
            _htmlBody = htmlBody;
            return this;
        }

        /**
         * Set the sender
         * @param sender the sender address
         * @return this builder
         */
        public MailBuilder withSender(String sender)
        {
            _sender = sender;
            return this;
        }

        /**
         * Set the recipient
         * @param recipient the recipient address
         * @return this builder
         */
        public MailBuilder withRecipient(String recipient)
        {
            _recipient = recipient;
            return this;
        }

        /**
         * Send the mail
         * @throws MessagingException if the mail cannot be built or sent
         */
        public void sendMail() throws MessagingException
        {
            Config config = Config.getInstance();
            Properties properties = new Properties();
            // Host and port are read at every send, so a changed setting applies to the next mail.
            // Properties rejects null values, so both settings must be present.
            properties.put("mail.smtp.host", config.getValue("smtp.mail.host"));
            properties.put("mail.smtp.port", config.getValue("smtp.mail.port"));

            // Each mail uses a new session with no authentication.
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            // Sender and recipient are required. A malformed address throws AddressException,
            // which is a MessagingException.
            message.setFrom(new InternetAddress(_sender));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(_recipient));
            // The subject is encoded as UTF-8 so that non-ASCII characters survive.
            message.setSubject(_subject, "UTF-8");

            // In multipart/alternative, parts go from least to most preferred and clients show the
            // last one they support. This is why HTML is added after the text.
            MimeMultipart alternatives = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            // Both the text body and the HTML body must be set before sending.
            text.setText(_textBody, "UTF-8");
            alternatives.addBodyPart(text);
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(_htmlBody, "text/html; charset=UTF-8");
            alternatives.addBodyPart(html);
            message.setContent(alternatives);

            // The send is synchronous: it blocks until the server accepts the mail or throws.
            Transport.send(message);
        }
    }
}
