package org.daltalia.core.util.mail;

import jakarta.mail.*;
import jakarta.mail.internet.*;

import java.util.Properties;

import org.daltalia.runtime.config.Config;

public final class SendMailHelper
{
    private String _subject;
    private String _textBody;
    private String _htmlBody;
    private String _sender;
    private String _recipient;

    public static SendMailHelper newMail()
    {
        return new SendMailHelper();
    }

    public SendMailHelper withSubject(String subject)
    {
        _subject = subject;
        return this;
    }

    public SendMailHelper withTextBody(String textBody)
    {
        _textBody = textBody;
        return this;
    }

    public SendMailHelper withHTMLBody(String htmlBody)
    {
        _htmlBody = htmlBody;
        return this;
    }

    public SendMailHelper withSender(String sender)
    {
        _sender = sender;
        return this;
    }

    public SendMailHelper withRecipient(String recipient)
    {
        _recipient = recipient;
        return this;
    }

    public void sendMail() throws MessagingException
    {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", Config.getInstance().getValue("smtp.mail.host"));
        properties.put("mail.smtp.port", Config.getInstance().getValue("smtp.mail.port"));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(_sender);
        message.setRecipients(Message.RecipientType.TO, _recipient);
        message.setSubject(_subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText(_textBody);
        MimeBodyPart html = new MimeBodyPart();
        html.setContent(_htmlBody, "text/html; charset=UTF-8");
        message.setContent(new MimeMultipart("alternative", text, html));
        Transport.send(message);
    }
}
