package org.daltalia.core.ui.mail;

import java.util.ArrayList;
import java.util.List;

import org.daltalia.core.util.I18nUtils;
import org.daltalia.runtime.i18n.I18nizableText;

public final class StandardMailBodyHelper
{
    private String _title;
    private List<I18nizableText> _messages = new ArrayList<>();
    private String _linkURL;
    private I18nizableText _linkText;
    private String _language;

    public static StandardMailBodyHelper newHTMLBody()
    {
        return new StandardMailBodyHelper();
    }

    public StandardMailBodyHelper withTitle(String title)
    {
        _title = title;
        return this;
    }

    public StandardMailBodyHelper addMessage(I18nizableText message)
    {
        _messages.add(message);
        return this;
    }

    public StandardMailBodyHelper withLink(String url, I18nizableText text)
    {
        _linkURL = url;
        _linkText = text;
        return this;
    }

    public StandardMailBodyHelper withLanguage(String language)
    {
        _language = language;
        return this;
    }

    public String build()
    {
        StringBuilder html = new StringBuilder("<html><body><h1>" + _title + "</h1>");
        _messages.forEach(message -> html.append("<p>" + _translate(message) + "</p>"));
        if (_linkURL != null)
        {
            html.append("<p><a href=\"" + _linkURL + "\">" + _translate(_linkText) + "</a></p>");
        }
        return html + "</body></html>";
    }

    private String _translate(I18nizableText text)
    {
        return I18nUtils.getInstance().translate(text, _language);
    }
}
