package org.daltalia.core.ui.widgets.richtext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.core.ui.ClientSideElement;
import org.daltalia.plugins.core.ui.util.ConfigurationHelper;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.runtime.plugin.component.PluginAware;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * This implementation of {@link RichTextConfiguration} reads the XML configuration and keeps the read object in memory
 */
public class StaticRichTextConfiguration extends AbstractLogEnabled implements RichTextConfiguration, Configurable, PluginAware
{
    /** The plugin name */
    protected String _pluginName;
    /** The feature name */
    protected String _featureName;
    /** The identifier of the configuration */
    protected String _id;

    /** The list of handled tags by the HTML field, by category */
    protected Map<String, Map<String, RichTextConfigurationTag>> _handledTags;
    /** The list of css files to add to the HTML field, by category */
    protected Map<String, List<ClientSideElement.ScriptFile>> _cssFiles;
    /** The list of validators to add to the HTML field, by category */
    protected Map<String, Set<ClientSideElement>> _validators;
    /** The list of convertors to add to the HTML field, by category */
    protected Map<String, Set<ClientSideElement>> _convertors;
    /** The list of styles to add to the HTML field, by category */
    protected Map<String, Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>>> _styles;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Tags by categories
        _handledTags = new HashMap<>();
        for (Configuration tagsConfiguration : configuration.getChildren("tags"))
        {
            // A missing category attribute maps to "", which acts as the default category. Each
            // element kind below keeps its own maps and duplicate checks, so the same category may
            // appear once under tags, css, validators, convertors and styles.
            String category = tagsConfiguration.getAttribute("category", "");

            if (_handledTags.containsKey(category))
            {
                // Only a second block with the same category fails; a blank name is shown as
                // <default> in the message.
                throw new ConfigurationException("The tag category " + (StringUtils.isNotBlank(category) ? "'" + category + "'" : "<default>") + " has been defined twice", tagsConfiguration);
            }

            _handledTags.put(category, _configureTags(tagsConfiguration));
        }

        // CSS imports by categories
        _cssFiles = new HashMap<>();

        for (Configuration cssConfiguration : configuration.getChildren("css"))
        {
            String category = cssConfiguration.getAttribute("category", "");

            if (_cssFiles.containsKey(category))
            {
                throw new ConfigurationException("The css category " + (StringUtils.isNotBlank(category) ? "'" + category + "'" : "<default>") + " has been defined twice", cssConfiguration);
            }

            // Resources are resolved against _pluginName, which setPluginInfo must have set before
            // configure runs.
            _cssFiles.put(category, ConfigurationHelper.parsePluginResourceList(cssConfiguration, _pluginName, getLogger()));
        }

        // Validators by categories
        _validators = new HashMap<>();
        for (Configuration validatorsConfiguration : configuration.getChildren("validators"))
        {
            String category = validatorsConfiguration.getAttribute("category", "");

            if (_validators.containsKey(category))
            {
                throw new ConfigurationException("The validators category " + (StringUtils.isNotBlank(category) ? "'" + category + "'" : "<default>") + " has been defined twice", validatorsConfiguration);
            }

            // Validator and convertor elements also read _pluginName, so the same ordering rule
            // applies.
            _validators.put(category, _configureValidators(validatorsConfiguration));
        }

        // Convertors by categories
        _convertors = new HashMap<>();
        for (Configuration convertorsConfiguration : configuration.getChildren("convertors"))
        {
            String category = convertorsConfiguration.getAttribute("category", "");

            if (_convertors.containsKey(category))
            {
                throw new ConfigurationException("The convertors category " + (StringUtils.isNotBlank(category) ? "'" + category + "'" : "<default>") + " has been defined twice", convertorsConfiguration);
            }

            _convertors.put(category, _configureConvertors(convertorsConfiguration));
        }

        // Styles by categories
        _styles = _configureCategoryAndStyles(configuration);
    }

    @Override
    public int getPriority()
    {
        // Fixed priority 0 for every configuration built from XML.
        return 0;
    }

    @Override
    public void setPluginInfo(String pluginName, String featureName, String id)
    {
        _pluginName = pluginName;
        _featureName = featureName;
        _id = id;
    }

    /**
     * The method that actually parses the configuration
     * @param tagsConfiguration The configuration to parse
     * @return The parsed configuration
     * @throws ConfigurationException if an error occurs
     */
    protected Map<String, RichTextConfigurationTag> _configureTags(Configuration tagsConfiguration) throws ConfigurationException
    {
        Map<String, RichTextConfigurationTag> tags = new HashMap<>();

        for (Configuration tagConfiguration : tagsConfiguration.getChildren("tag"))
        {
            RichTextConfigurationTag tag = new StaticRichTextConfigurationTag(tagConfiguration);

            // Tag names must be unique within one category, but the same tag may appear in
            // different categories. Synonyms are not checked against other tag names.
            if (tags.containsKey(tag.getTag()))
            {
                throw new ConfigurationException("The tag '" + tag.getTag() + "' cannot be defined twice in the same category", tagsConfiguration);
            }

            tags.put(tag.getTag(), tag);
        }

        return tags;
    }

    /**
     * Parse the validators configuration part
     * @param validatorsConfiguration The validators to parse
     * @return The validators
     * @throws ConfigurationException if an error occurs
     */
    protected Set<ClientSideElement> _configureValidators(Configuration validatorsConfiguration) throws ConfigurationException
    {
        Set<ClientSideElement> validators = new HashSet<>();

        for (Configuration validatorConfiguration : validatorsConfiguration.getChildren("validator"))
        {
            // Each element gets a freshly generated id and no equals override, so the set never
            // merges two entries, even identical ones.
            validators.add(new StaticRichTextConfigurationClientSideElement(validatorConfiguration, _pluginName, getLogger()));
        }

        return validators;
    }

    /**
     * Parse the convertors configuration part
     * @param convertorsConfiguration The convertors to parse
     * @return The convertors
     * @throws ConfigurationException if an error occurs
     */
    protected Set<ClientSideElement> _configureConvertors(Configuration convertorsConfiguration) throws ConfigurationException
    {
        Set<ClientSideElement> convertors = new HashSet<>();

        for (Configuration convertorConfiguration : convertorsConfiguration.getChildren("convertor"))
        {
            convertors.add(new StaticRichTextConfigurationClientSideElement(convertorConfiguration, _pluginName, getLogger()));
        }

        return convertors;
    }

    /**
     * Parse the styles categories part of the configuration
     * @param configuration The configuration to parse
     * @return The categories
     * @throws ConfigurationException If an error occurs
     */
    private Map<String, Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>>> _configureCategoryAndStyles(Configuration configuration) throws ConfigurationException
    {
        Map<String, Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>>> allStyles = new HashMap<>();
        for (Configuration stylesConfiguration : configuration.getChildren("styles"))
        {
            String category = stylesConfiguration.getAttribute("category", "");

            // Rejects a styles block whose category was already seen, the same rule as the other
            // element kinds.
            if (allStyles.containsKey(category))
            {
                throw new ConfigurationException("The style category " + (StringUtils.isNotBlank(category) ? "'" + category + "'" : "<default>") + " has been defined twice", stylesConfiguration);
            }

            allStyles.put(category, _configureStyles(stylesConfiguration));
        }

        return allStyles;
    }

    /**
     * Parse the styles configuration part
     * @param stylesConfiguration The configuration to parse
     * @return The styles
     * @throws ConfigurationException if an error occurs
     */
    protected Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>> _configureStyles(Configuration stylesConfiguration) throws ConfigurationException
    {
        // (Paragraph, (Group, list))
        Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>> styles = new HashMap<>();
        
        for (Configuration styleConfiguration : stylesConfiguration.getChildren("style"))
        {
            // The name is required. A repeated name replaces the earlier style's groups without an
            // error, unlike tag categories.
            String key = styleConfiguration.getAttribute("name");
            Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>> groups = new HashMap<>();
            styles.put(key, groups);

            for (Configuration groupConfiguration : styleConfiguration.getChildren("group"))
            {
                RichTextConfigurationStyleGroup group = new StaticRichTextConfigurationStyleGroup(groupConfiguration, _pluginName);

                List<RichTextConfigurationStyle> values = new ArrayList<>();
                // Groups are keyed by instance and the group class keeps identity equality, so two
                // groups with the same label stay separate entries.
                groups.put(group, values);

                // The group, values and value lists may be missing; a missing child yields no
                // values.
                for (Configuration valueConfiguration : groupConfiguration.getChild("values").getChildren("value"))
                {
                    // Only the style named "paragraph" reads each value's rendering as a tag with
                    // an optional class; every other style name makes the whole rendering a class
                    // name.
                    RichTextConfigurationStyle style = new StaticRichTextConfigurationStyle(valueConfiguration, !"paragraph".equals(key), _pluginName, getLogger());

                    values.add(style);
                }
            }
        }

        return styles;
    }

    @Override
    public Set<String> getCategories()
    {
        // Every category that appears under any element kind is reported, even if it has only css
        // or only styles.
        Set<String> categories = new HashSet<>();
        categories.addAll(_handledTags.keySet());
        categories.addAll(_cssFiles.keySet());
        categories.addAll(_validators.keySet());
        categories.addAll(_convertors.keySet());
        categories.addAll(_styles.keySet());
        
        return categories;
    }
    
    @Override
    public Collection<RichTextConfigurationTag> getHandledTags(String category, Map<String, Object> contextParameters)
    {
        // An unknown category gives an empty result rather than null. The returned collections are
        // the live internal ones, so callers must not modify them.
        return _handledTags.containsKey(category) ? _handledTags.get(category).values() : List.of();
    }

    @Override
    public List<ClientSideElement.ScriptFile> getCSSFiles(String category, Map<String, Object> contextParameters)
    {
        return _cssFiles.containsKey(category) ? _cssFiles.get(category) : List.of();
    }
    
    @Override
    public Set<ClientSideElement> getValidators(String category, Map<String, Object> contextParameters)
    {
        return _validators.containsKey(category) ? _validators.get(category) : Set.of();
    }

    @Override
    public Set<ClientSideElement> getConvertors(String category, Map<String, Object> contextParameters)
    {
        return _convertors.containsKey(category) ? _convertors.get(category) : Set.of();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<RichTextConfigurationStyleGroup, List<RichTextConfigurationStyle>>> getAvailableStyles(String category, Map<String, Object> contextualParameters)
    {
        // An unknown category gives an immutable empty map.
        return _styles.containsKey(category) ? _styles.get(category) : Map.of();
    }
    
    /**
     * A tag that is treated by the html field
     */
    public static class StaticRichTextConfigurationTag implements RichTextConfigurationTag
    {
        /** The name of the tag */
        protected String _tagName;
        /** The type name for the tag */
        protected String _typeName;
        /** The type for the empty tag */
        protected EMPTY_TAG _emptyTag;
        /** The synonyms tags */
        protected Set<String> _synonyms;
        /** The attributes */
        protected Set<RichTextConfigurationAttribute> _attributes;
        /** The removed of inline editor for this tag */
        protected List<String> _removedInlineEditor;

        /**
         * Create a tag
         * @param tagName The name of the tag
         * @param emptyTag The type of empty tag
         * @param synonyms The synonyms tags
         * @param attributes The attributes of the tag
         * @param typeName The type name of the tag
         * @param removedInlineEditor The list of removed inline editor
         */
        public StaticRichTextConfigurationTag(String tagName, EMPTY_TAG emptyTag, Set<String> synonyms, Set<RichTextConfigurationAttribute> attributes, String typeName, List<String> removedInlineEditor)
        {
            _tagName = tagName;
            _typeName = typeName;
            // A null empty-tag behaviour falls back to CLOSE, the same default the XML constructor
            // uses.
            _emptyTag = emptyTag != null ? emptyTag : EMPTY_TAG.CLOSE;
            // A null argument is replaced by an empty set or list, so the getters never return
            // null for these collections.
            _synonyms = synonyms != null ? synonyms : Collections.EMPTY_SET;
            _attributes = attributes != null ? attributes : Collections.EMPTY_SET;
            _removedInlineEditor = removedInlineEditor != null ? removedInlineEditor : List.of();
        }

        /**
         * Create a tag based on its xml configuration
         * @param configuration The configuration of this tag
         * @throws ConfigurationException If an error occurs
         */
        protected StaticRichTextConfigurationTag(Configuration configuration) throws ConfigurationException
        {
            _tagName = configuration.getAttribute("name");
            try
            {
                // Enum names are case sensitive, so "close" is rejected. A missing attribute falls
                // back to CLOSE.
                _emptyTag = EMPTY_TAG.valueOf(configuration.getAttribute("empty", "CLOSE"));
            }
            catch (IllegalArgumentException e)
            {
                // Lists every accepted name, separated by "|", so the message shows the allowed
                // choices.
                throw new ConfigurationException("The attribute empty does not accept the value '" + configuration.getAttribute("empty", "CLOSE") + "'. Should be one of <" + StringUtils.join(EMPTY_TAG.values(), "|") + ">", configuration, e);
            }

            _synonyms = new HashSet<>();
            for (Configuration synonymConfiguration : configuration.getChild("synonyms").getChildren("synonym"))
            {
                _synonyms.add(synonymConfiguration.getValue());
            }

            _attributes = new HashSet<>();
            for (Configuration attributeConfiguration : configuration.getChild("attributes").getChildren("attribute"))
            {
                RichTextConfigurationAttribute attribute = new StaticRichTextConfigurationAttribute(attributeConfiguration);
                _attributes.add(attribute);
            }
            
            // The XML form always has no removed inline editors, and the type name is never read
            // here, so getType returns null for tags built from configuration.
            _removedInlineEditor = List.of();
        }

        @Override
        public String getTag()
        {
            return _tagName;
        }

        @Override
        public String getType()
        {
            return _typeName;
        }

        @Override
        public EMPTY_TAG onEmptyTag()
        {
            return _emptyTag;
        }

        @Override
        public Set<String> getSynonyms()
        {
            return _synonyms;
        }

        @Override
        public Set<RichTextConfigurationAttribute> getAttributes()
        {
            return _attributes;
        }

        @Override
        public List<String> getRemovedInlineValues()
        {
            return _removedInlineEditor;
        }
    }

    /**
     * An attribute of a tag
     */
    public static class StaticRichTextConfigurationAttribute implements RichTextConfigurationAttribute
    {
        /** The name of the attribute */
        protected String _name;
        /** The default value of the attribute */
        protected String _defaultValue;
        /** The authorized values for this attribute */
        protected Set<String> _authorizedValues;
        /** The technical values for this attribute */
        protected Set<String> _technicalValues;

        /**
         * Create an attribute with the given values
         * @param name The name of the attribute
         * @param defaultValue The default value
         * @param authorizedValues the authorized values
         * @param technicalValues The technical values
         */
        public StaticRichTextConfigurationAttribute(String name, String defaultValue, Set<String> authorizedValues, Set<String> technicalValues)
        {
            _name = name;
            _defaultValue = defaultValue;
            // Null sets become empty sets, so both getters are never null.
            _authorizedValues = authorizedValues != null ? authorizedValues : Collections.EMPTY_SET;
            _technicalValues = technicalValues != null ? technicalValues : Collections.EMPTY_SET;
        }

        /**
         * Create an attribute based on its xml configuration
         * @param configuration The configuration of the attribute
         * @throws ConfigurationException If an error occurs
         */
        protected StaticRichTextConfigurationAttribute(Configuration configuration) throws ConfigurationException
        {
            _name = configuration.getAttribute("name");
            // With no default-value child, the default is null and nothing is added to the
            // authorized values.
            _defaultValue = configuration.getChild("default-value").getValue(null);
            _authorizedValues = new HashSet<>();
            _technicalValues = new HashSet<>();
            if (_defaultValue != null)
            {
                // The default value is always authorized, even when it is not listed among the
                // values.
                _authorizedValues.add(_defaultValue);
            }
            for (Configuration valueConfiguration : configuration.getChild("values").getChildren("value"))
            {
                // Only the exact text "true" marks a technical value. A technical value is also
                // added to the authorized values below, so the technical set is a subset of the
                // authorized set.
                if ("true".equals(valueConfiguration.getAttribute("technical", "false")))
                {
                    _technicalValues.add(valueConfiguration.getValue());
                }

                _authorizedValues.add(valueConfiguration.getValue());
            }
        }

        @Override
        public String getName()
        {
            return _name;
        }
        @Override
        public String getDefaultValue()
        {
            return _defaultValue;
        }
        @Override
        public Set<String> getAuthorizedValues()
        {
            return _authorizedValues;
        }
        @Override
        public Set<String> getTechnicalValues()
        {
            return _technicalValues;
        }
    }

    /**
     * Implementation of a {@link ClientSideElement}
     */
    protected static class StaticRichTextConfigurationClientSideElement implements ClientSideElement
    {
        /** The id of the client side element */
        protected String _id = org.daltalia.core.util.StringUtils.generateKey();
        /** The plugin name */
        protected String _pluginName;

        /** The client side script */
        protected Script _script;
        
        /**
         * Build a new client side element based on the given configuration
         * @param configuration The configuration describing the client side element
         * @param pluginName The plugin name
         * @param logger the logger
         * @throws ConfigurationException If an error occurs
         */
        protected StaticRichTextConfigurationClientSideElement(Configuration configuration, String pluginName, Logger logger) throws ConfigurationException
        {
            _pluginName = pluginName;
            Configuration classConfiguration = configuration.getChild("class");
            List<ScriptFile> scriptsImports = ConfigurationHelper.parsePluginResourceList(configuration.getChild("scripts"), getPluginName(), logger);
            List<ScriptFile> cssImports = ConfigurationHelper.parsePluginResourceList(configuration.getChild("css"), getPluginName(), logger);
            // Parameters come from the "class" child, the same element whose name attribute names
            // the script class.
            Map<String, Object> parameters = ConfigurationHelper.parsePluginParameters(configuration.getChild("class"), getPluginName(), logger);
            
            // The name attribute is required; a missing one raises ConfigurationException.
            _script = new Script(_id, classConfiguration.getAttribute("name"), scriptsImports, cssImports, parameters);
        }

        @Override
        public String getId()
        {
            return _id;
        }

        @Override
        public List<Script> getScripts(Map<String, Object> contextParameters)
        {
            return getScripts(false, contextParameters);
        }
        
        @Override
        public List<Script> getScripts(boolean ignoreRights, Map<String, Object> contextParameters)
        {
            // The single script is returned no matter what ignoreRights or the context holds, and
            // getRights declares no rights.
            return Collections.singletonList(_script);
        }

        @Override
        public Map<String, String> getRights(Map<String, Object> contextParameters)
        {
            return Collections.EMPTY_MAP;
        }

        @Override
        public String getPluginName()
        {
            return _pluginName;
        }

        @Override
        public Map<String, List<String>> getDependencies()
        {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * A group of styles
     */
    public static class StaticRichTextConfigurationStyleGroup implements RichTextConfigurationStyleGroup
    {
        /** The label of the group */
        protected I18nizableText _label;
        /** The position of the group */
        protected int _priority;

        /**
         * Build a style group based on its configuration
         * @param configuration The configuration of the group
         * @param pluginName The plugin name
         * @throws ConfigurationException if an error occurs
         */
        protected StaticRichTextConfigurationStyleGroup(Configuration configuration, String pluginName) throws ConfigurationException
        {
            Configuration labelConfiguration = configuration.getChild("label");
            // The label is resolved in the "plugin.<pluginName>" catalogue, with the raw element
            // text as the fallback.
            _label = I18nizableText.getI18nizableTextValue(labelConfiguration, "plugin." + pluginName, labelConfiguration.getValue());
            // A missing priority gives 0.
            _priority = configuration.getChild("priority").getValueAsInteger(0);
        }

        /**
         * Build a style group based with the given values
         * @param label The label of the group
         * @param priority The position of the group
         */
        public StaticRichTextConfigurationStyleGroup(I18nizableText label, int priority)
        {
            _label = label;
            _priority = priority;
        }

        @Override
        public I18nizableText getLabel()
        {
            return _label;
        }

        @Override
        public int getPriority()
        {
            return _priority;
        }
    }

    /**
     * A style (either a tag with a class or a class only)
     */
    public static class StaticRichTextConfigurationStyle implements RichTextConfigurationStyle
    {
        /** The name of the tag */
        protected String _tagName;
        /** The name of the class */
        protected String _className;
        /** The label of the button to add the style */
        protected I18nizableText _label;
        /** The description of the button to add the style */
        protected I18nizableText _description;
        /** The CSS class to apply to the button to add the style */
        protected String _buttonCSSClass;
        /** The id of the small button icon */
        protected String _buttonSmallIcon;
        /** The id of the medium button icon */
        protected String _buttonMediumIcon;
        /** The id of the large button icon */
        protected String _buttonLargeIcon;

        /**
         * Build the style based on its configuration
         * @param configuration The configuration of the style
         * @param isRenderingOnlyAClass Whether the rendering is a tag name or a class name
         * @param pluginName The plugin name
         * @param logger the logger
         * @throws ConfigurationException if an error occurs
         */
        protected StaticRichTextConfigurationStyle(Configuration configuration, boolean isRenderingOnlyAClass, String pluginName, Logger logger) throws ConfigurationException
        {
            if (isRenderingOnlyAClass)
            {
                _className = configuration.getAttribute("rendering");
            }
            else
            {
                _tagName = configuration.getAttribute("rendering");
                // Split on the first dot only: "span.note.big" gives tag "span" and class
                // "note.big". With no dot the whole value is the tag and the class stays null; a
                // leading dot gives an empty tag name.
                int dotPosition = _tagName.indexOf('.');
                if (_tagName.contains("."))
                {
                    _className = _tagName.substring(dotPosition + 1);
                    _tagName = _tagName.substring(0, dotPosition);
                }
            }

            // Label, description, cssclass and icons are read from the value element's parameters;
            // a missing parameter leaves the field null.
            Map<String, Object> parameters = ConfigurationHelper.parsePluginParameters(configuration, pluginName, logger);
            _label = (I18nizableText) parameters.get("label");
            _description = (I18nizableText) parameters.get("description");
            _buttonCSSClass = (String) parameters.get("cssclass");
            _buttonSmallIcon = (String) parameters.get("icon-small");
            _buttonMediumIcon = (String) parameters.get("icon-medium");
            _buttonLargeIcon = (String) parameters.get("icon-large");
        }

        /**
         * Build the style based on the given values
         * @param tagNameAndClassName The tag name and the class name separated by a dot
         * @param label The label of the button to add the style
         * @param description The description of the button to add the style
         * @param buttonCSSClass The CSS class to apply to the button to add the style
         * @param buttonSmallIcon The id of the small button icon
         * @param buttonMediumIcon The id of the medium button icon
         * @param buttonLargeIcon The id of the large button icon
         * @param isRenderingOnlyAClass Whether the rendering is a tag name or a class name
         */
        public StaticRichTextConfigurationStyle(String tagNameAndClassName, I18nizableText label, I18nizableText description, String buttonCSSClass, String buttonSmallIcon, String buttonMediumIcon,
                String buttonLargeIcon, boolean isRenderingOnlyAClass)
        {
            // When true, the whole argument is kept as the class name, dots included, and the tag
            // name stays null.
            if (isRenderingOnlyAClass)
            {
                _className = tagNameAndClassName;
            }
            else
            {
                _tagName = tagNameAndClassName;
                // Same split as the configuration constructor: "p.intro" gives tag "p" and class
                // "intro", while "p" alone leaves the class null.
                int dotPosition = _tagName.indexOf('.');
                if (_tagName.contains("."))
                {
                    _className = _tagName.substring(dotPosition + 1);
                    _tagName = _tagName.substring(0, dotPosition);
                }
            }

            _label = label;
            _description = description;
            _buttonCSSClass = buttonCSSClass;
            _buttonSmallIcon = buttonSmallIcon;
            _buttonMediumIcon = buttonMediumIcon;
            _buttonLargeIcon = buttonLargeIcon;
        }

        @Override
        public String getTagName()
        {
            return _tagName;
        }

        @Override
        public String getClassName()
        {
            return _className;
        }

        @Override
        public I18nizableText getButtonLabel()
        {
            return _label;
        }

        @Override
        public I18nizableText getButtonDescription()
        {
            return _description;
        }

        @Override
        public String getButtonCSSClass()
        {
            return _buttonCSSClass;
        }

        @Override
        public String getButtonSmallIcon()
        {
            return _buttonSmallIcon;
        }

        @Override
        public String getButtonMediumIcon()
        {
            return _buttonMediumIcon;
        }

        @Override
        public String getButtonLargeIcon()
        {
            return _buttonLargeIcon;
        }

    }

}
