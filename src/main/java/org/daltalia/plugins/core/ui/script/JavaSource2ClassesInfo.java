/*
 * Turns Java source files into TypeScript declaration text. Each source is parsed with JavaParser,
 * and its primary type and nested types are written as namespaced class, interface or enum
 * declarations. Compiled classes loaded through the given class loader fill in what the source
 * alone cannot show, such as inherited methods, inherited interface constants and actual generic
 * arguments. All output and bookkeeping go into one ClassesInfo, which accumulates the text,
 * records each referenced type as required and each written type as existing. Two parallel
 * converters exist: one walks JavaParser type nodes and resolves simple names through imports and
 * packages, the other walks reflection types with a map from type variables to their actual
 * arguments. generateMissingDefinitions later emits empty placeholders for required types that
 * were never written, and a static per-class-loader cache of loaded classes is shared by every
 * call.
 */
package org.daltalia.plugins.core.ui.script;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;
import com.github.javaparser.javadoc.description.JavadocDescription;

import java.io.IOException;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Generates TypeScript definitions from Java sources.
 */
public final class JavaSource2ClassesInfo
{
    /**
     * Error messages
     * @param message Error message
     * @param exception Exception if any
     */
    public record ErrorMsg(String message, Exception exception)
    { }

    /** The loaded classes by full qualified name, per classloader */
    private static final Map<ClassLoader, Map<String, Class<?>>> __CLASS_CACHE = new HashMap<>();
    /** Java parser to parse all java files */
    private static final JavaParser __JAVA_PARSER = new JavaParser(new ParserConfiguration()
            .setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE)
        );

    /**
     * Maps Java type names to TypeScript type names, keyed by both the simple and the fully
     * qualified spelling so a source type matches however it was written. Only these exact names
     * match; any other collection class falls through to the general class conversion and keeps
     * its own qualified name.
     */
    private static final Map<String, String> __JAVA_TO_TS_TYPE_MAP = new HashMap<>();
    /**
     * Function-like interfaces keyed by fully qualified name, each with an arrow-type template
     * whose {1}, {2} and {3} placeholders are filled with the converted type arguments in
     * declaration order, so Function<String,Integer> fills {1} with string and {2} with number.
     */
    private static final Map<String, String> __JAVA_TO_TS_FUNCTIONS = new HashMap<>();
    /**
     * Fully qualified base types whose subclasses are left out of the output; _shouldExclude tests
     * each with isAssignableFrom against the loaded class, and a listed name whose class cannot be
     * loaded is simply skipped.
     */
    private static final Set<String> __EXCLUDED_SUBCLASSES = new HashSet<>();
    
    // Parameter names that cannot be used in TypeScript declarations
    private static final Set<String> __PARAM_NAME_FORBIDDEN = Set.of("function", "delete", "export", "typeof", "with");
    
    static {
        // Primitives are keyed by keyword and wrappers by both spellings, so a parameter declared
        // as int, Integer or java.lang.Integer converts to number in every case.
        __JAVA_TO_TS_TYPE_MAP.put("boolean", "boolean");
        __JAVA_TO_TS_TYPE_MAP.put("byte", "number");
        __JAVA_TO_TS_TYPE_MAP.put("short", "number");
        __JAVA_TO_TS_TYPE_MAP.put("int", "number");
        __JAVA_TO_TS_TYPE_MAP.put("long", "number");
        __JAVA_TO_TS_TYPE_MAP.put("float", "number");
        __JAVA_TO_TS_TYPE_MAP.put("double", "number");
        __JAVA_TO_TS_TYPE_MAP.put("char", "string");
        __JAVA_TO_TS_TYPE_MAP.put("void", "void");
        __JAVA_TO_TS_TYPE_MAP.put("Boolean", "boolean");
        __JAVA_TO_TS_TYPE_MAP.put(Boolean.class.getName(), "boolean");
        __JAVA_TO_TS_TYPE_MAP.put("Byte", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Byte.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Short", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Short.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Integer", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Integer.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Long", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Long.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Float", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Float.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Double", "number");
        __JAVA_TO_TS_TYPE_MAP.put(Double.class.getName(), "number");
        __JAVA_TO_TS_TYPE_MAP.put("Character", "string");
        __JAVA_TO_TS_TYPE_MAP.put(Character.class.getName(), "string");
        __JAVA_TO_TS_TYPE_MAP.put(String.class.getSimpleName(), "string");
        __JAVA_TO_TS_TYPE_MAP.put(String.class.getName(), "string");
        __JAVA_TO_TS_TYPE_MAP.put(Object.class.getSimpleName(), "any");
        __JAVA_TO_TS_TYPE_MAP.put(Object.class.getName(), "any");
        __JAVA_TO_TS_TYPE_MAP.put(Date.class.getSimpleName(), "Date");
        __JAVA_TO_TS_TYPE_MAP.put(Date.class.getName(), "Date");
        __JAVA_TO_TS_TYPE_MAP.put(SequencedCollection.class.getSimpleName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(SequencedCollection.class.getName(), "Array");

        // Array-mapped types keep only their first type argument, as the element type, while Set
        // and Map keep all of them; see the two simple-type converters.
        __JAVA_TO_TS_TYPE_MAP.put(List.class.getSimpleName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(List.class.getName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(ArrayList.class.getSimpleName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(ArrayList.class.getName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(LinkedList.class.getSimpleName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(LinkedList.class.getName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(Set.class.getSimpleName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(Set.class.getName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(HashSet.class.getSimpleName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(HashSet.class.getName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(TreeSet.class.getSimpleName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(TreeSet.class.getName(), "Set");
        __JAVA_TO_TS_TYPE_MAP.put(Map.class.getSimpleName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(Map.class.getName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(HashMap.class.getSimpleName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(HashMap.class.getName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(TreeMap.class.getSimpleName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(TreeMap.class.getName(), "Map");
        __JAVA_TO_TS_TYPE_MAP.put(Collection.class.getSimpleName(), "Array");
        __JAVA_TO_TS_TYPE_MAP.put(Collection.class.getName(), "Array");

        // Each converted function type is written as a union of the Java interface name and the
        // arrow type, so a value of either form fits; a raw use fills every placeholder with any.
        __JAVA_TO_TS_FUNCTIONS.put(Predicate.class.getName(), "(value: {1}) => boolean");
        __JAVA_TO_TS_FUNCTIONS.put(BiPredicate.class.getName(), "(value1: {1}, value2: {2}) => boolean");
        __JAVA_TO_TS_FUNCTIONS.put(Consumer.class.getName(), "(value: {1}) => void");
        __JAVA_TO_TS_FUNCTIONS.put(BiConsumer.class.getName(), "(value1: {1}, value2: {2}) => void");
        __JAVA_TO_TS_FUNCTIONS.put(Supplier.class.getName(), "() => {1}");
        __JAVA_TO_TS_FUNCTIONS.put(Function.class.getName(), "(value: {1}) => {2}");
        __JAVA_TO_TS_FUNCTIONS.put(BiFunction.class.getName(), "(value1: {1}, value2: {2}) => {3}");
        
        // Listing Exception means any class assignable to it, runtime exceptions included, is left
        // out of the output.
        __EXCLUDED_SUBCLASSES.add("java.lang.Exception");
        __EXCLUDED_SUBCLASSES.add("org.apache.cocoon.acting.Action");
        __EXCLUDED_SUBCLASSES.add("org.apache.cocoon.generation.Generator");
        __EXCLUDED_SUBCLASSES.add("org.apache.cocoon.transformation.Transformer");
        __EXCLUDED_SUBCLASSES.add("org.apache.cocoon.serialization.Serializer");
        __EXCLUDED_SUBCLASSES.add("org.apache.cocoon.reading.Reader");
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private JavaSource2ClassesInfo()
    {
        // Empty
    }

    /**
     * Generate dts for all java classes in a directory
     * @param classesInfo the classes info
     * @param directory the java sources directory
     * @param cl the classloader
     * @return error messages
     */
    public static synchronized List<ErrorMsg> processJavaSourceDirectory(ClassesInfo classesInfo, Path directory, ClassLoader cl)
    {
        // Walks the tree depth first, recursing into each subdirectory and converting each file
        // whose name ends in .java in any letter case; other files are ignored. Errors from all
        // levels are gathered into one list instead of stopping the walk, so an empty result means
        // every file was converted. Files are processed with avoidUselessComments false, so every
        // Javadoc found is written.
        List<ErrorMsg> errors = new ArrayList<>();

        // Files.list keeps a directory handle open, so try-with-resources closes it; a listing
        // failure is recorded with the directory path and that directory's contents are skipped.
        try (Stream<Path> paths = Files.list(directory))
        {
            paths.forEach(path -> {
                if (Files.isDirectory(path))
                {
                    // The recursive call re-enters the class lock already held, which Java
                    // monitors allow.
                    errors.addAll(processJavaSourceDirectory(classesInfo, path, cl));
                }
                else if (path.getFileName().toString().toLowerCase().endsWith(".java"))
                {
                    ErrorMsg error = processJavaSourceFile(classesInfo, path, false, cl);
                    if (error != null)
                    {
                        errors.add(error);
                    }
                }
            });
        }
        catch (IOException e)
        {
            errors.add(new ErrorMsg("Failed to list directory: " + directory, e));
        }

        return errors;
    }

    /**
     * Generate dts for a java file
     * @param classesInfo the classes Info
     * @param javaPath the java file path
     * @param avoidUselessComments avoid useless comment
     * @param cl the classloader
     * @return error messages
     */
    public static ErrorMsg processJavaSourceFile(ClassesInfo classesInfo, Path javaPath, boolean avoidUselessComments, ClassLoader cl)
    {
        // Returns null on success or one ErrorMsg: with the parser's problem list when parsing
        // fails, or with the exception when reading, parsing or generation throws, including the
        // IllegalStateException for unsupported type kinds. Text already appended to classesInfo
        // before a failure stays there.
        try
        {
            // Remove an empty line following the end of a comment
            String fileData = Files.readString(javaPath).replaceAll("\\*/(\r?\n)\r?\n", "*/$1");
            
            ParseResult<CompilationUnit> parseResult = __JAVA_PARSER.parse(fileData);
            // The storage path is set before getPrimaryType is called because JavaParser derives
            // the primary type name from the stored file name; without it no type would be found.
            // It is set whenever a tree exists, even when problems were reported.
            parseResult.getResult().ifPresent(cu -> cu.setStorage(javaPath, __JAVA_PARSER.getParserConfiguration().getCharacterEncoding()));
            
            // A tree can be present alongside problems, so both checks are needed; any reported
            // problem rejects the whole file.
            if (parseResult.isSuccessful() && parseResult.getResult().isPresent())
            {
                CompilationUnit compilationUnit = parseResult.getResult().get();
                
                _generateClassDefinition(classesInfo, compilationUnit, avoidUselessComments, cl);
            }
            else
            {
                return new ErrorMsg("Failed to parse Java file: " + javaPath.toAbsolutePath().toString() + ". Problems: " + parseResult.getProblems(), null);
            }
        }
        catch (Exception e)
        {
            return new ErrorMsg("Failed to parse Java file: " + javaPath.toAbsolutePath().toString(), e);
        }
        
        return null;
    }
    
    /**
     * Only the type whose name matches the file name is processed; other top-level types in the
     * same file are skipped. A file with no such type, such as package-info.java, produces
     * nothing.
     */
    private static void _generateClassDefinition(ClassesInfo classesInfo, CompilationUnit cu, boolean avoidUselessComments, ClassLoader cl)
    {
        Optional<TypeDeclaration<?>> primaryType = cu.getPrimaryType();
        // Process only primary types because inner types will be processed below
        if (primaryType.isEmpty())
        {
            return;
        }

        TypeDeclaration<?> typeDecl = primaryType.get();
        _processTypeDeclaration(classesInfo, typeDecl, avoidUselessComments, cl);
    }

    /**
     * A non-public type is written only when classesInfo already lists it as required, which
     * happens once an earlier converted signature referenced it; the result can therefore depend
     * on the order in which files are processed. When a type is skipped here its nested types are
     * skipped as well.
     */
    private static void _processTypeDeclaration(ClassesInfo classesInfo, TypeDeclaration<?> typeDecl, boolean avoidUselessComments, ClassLoader cl)
    {
        if (!typeDecl.isPublic() && !classesInfo.isRequired(typeDecl.getFullyQualifiedName().get()))
        {
            return;
        }

        if (typeDecl.isClassOrInterfaceDeclaration())
        {
            _generateClassOrInterface(classesInfo, typeDecl.asClassOrInterfaceDeclaration(), avoidUselessComments, cl);
        }
        else if (typeDecl.isEnumDeclaration())
        {
            _generateEnum(classesInfo, typeDecl.asEnumDeclaration());
        }
        else if (typeDecl.isRecordDeclaration())
        {
            _generateRecord(classesInfo, typeDecl.asRecordDeclaration(), cl);
        }
        else if (typeDecl.isAnnotationDeclaration())
        {
            // Annotations are ignored
            return;
        }
        else
        {
            // Reached only by a declaration kind none of the branches handles;
            // processJavaSourceFile turns the exception into an ErrorMsg for the file.
            throw new IllegalStateException("Unsupported type. Please report this error.");
        }

        // Recording the name as existing keeps generateMissingDefinitions from emitting a
        // placeholder for it; this also happens for a class _shouldExclude dropped, so such a
        // class gets neither a declaration nor a placeholder. Annotations return earlier and are
        // not recorded. Nested types then follow with the same visibility rule, each in a
        // namespace named after its enclosing type.
        classesInfo.addExistingClasseOrInterface(typeDecl.getFullyQualifiedName().get());
        for (TypeDeclaration<?> innerType : typeDecl.getMembers().stream().filter(m -> m instanceof TypeDeclaration<?>).map(m -> (TypeDeclaration<?>) m).toList())
        {
            // Handle inner class or interface
            _processTypeDeclaration(classesInfo, innerType, avoidUselessComments, cl);
        }
    }

    /**
     * Writes one declaration inside a namespace named by everything before the last dot of the
     * qualified name, so org.x.Outer.Inner lands in namespace org.x.Outer. Type parameters and
     * supertypes are converted with implementsOrExtends true, which keeps bounds and skips the
     * primitive mapping: class Box<T extends Number> becomes class Box<T extends
     * java.lang.Number>.
     */
    private static void _generateClassOrInterface(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, boolean avoidUselessComments, ClassLoader cl)
    {
        if (_shouldExclude(decl, cl))
        {
            return;
        }
        
        classesInfo.append("declare namespace ").append(StringUtils.substringBeforeLast(decl.getFullyQualifiedName().get(), ".")).append("{");

        Optional<JavadocComment> javadocOpt = decl.getJavadocComment();
        if (javadocOpt.isPresent())
        {
            // Generate Javadoc if present
            _writeJavadoc(classesInfo, javadocOpt.get());
        }
        // TypeScript accepts abstract only on classes, so the modifier is never written for an
        // interface.
        if (decl.isAbstract() && !decl.isInterface())
        {
            classesInfo.append("abstract ");
        }
        classesInfo.append(decl.isInterface() ? "interface " : "class ")
            .append(decl.getNameAsString());

        // Names in type parameters and supertypes are resolved against the declaration itself, so
        // its own member types and inherited member types are tried first.
        String contextName = decl.getFullyQualifiedName().get();
        if (!decl.getTypeParameters().isEmpty())
        {
            classesInfo.append("<")
                .append(
                    decl.getTypeParameters().stream().map(t -> _convertTypeToTS(t, decl.findCompilationUnit().orElse(null), contextName, classesInfo, true, false, cl))
                    .collect(Collectors.joining(","))
                )
                .append(">");
        }

        if (!decl.getExtendedTypes().isEmpty())
        {
            classesInfo.append(" extends ")
                .append(decl.getExtendedTypes().stream().map(t -> _convertTypeToTS(t, decl.findCompilationUnit().orElse(null), contextName, classesInfo, true, false, cl)).collect(Collectors.joining(",")));
        }
        else
        {

            if (!decl.isInterface() && !Object.class.getName().equals(decl.getFullyQualifiedName().get()))
            {
                // A class without explicit parent extends java.lang.Object; interfaces get no extends
                classesInfo.append(" extends ").append(Object.class.getName());
            }
        }

        // For an interface the supertypes were already written above as an extends list, which
        // TypeScript interfaces use; only classes reach this implements clause with entries.
        if (!decl.getImplementedTypes().isEmpty())
        {
            classesInfo.append(" implements ")
                .append(decl.getImplementedTypes().stream().map(t -> _convertTypeToTS(t, decl.findCompilationUnit().orElse(null), contextName, classesInfo, true, false, cl)).collect(Collectors.joining(",")));
        }

        // Fields go first because that pass also reports whether the interface, or a parent
        // interface, has static fields; source methods follow, then signatures found only through
        // reflection.
        classesInfo.append("{");
        // Generate fields
        boolean interfaceWithStaticFields = _generateClassOrInterfaceFields(classesInfo, decl, cl);
        // Generate methods
        _generateClassOrInterfaceMethods(classesInfo, decl, avoidUselessComments, cl);

        classesInfo.append("}}");

        // TypeScript interfaces cannot hold static members, so an interface's public static fields
        // and those of its parent interfaces go into a second namespace named with the interface's
        // full name; for interface p.I with a final int MAX, the text is declare namespace
        // p.I{const MAX:number;}.
        if (interfaceWithStaticFields)
        {
            classesInfo.append("declare namespace ").append(decl.getFullyQualifiedName().get()).append("{");
            _generateInterfaceStaticFields(classesInfo, decl, cl);
            classesInfo.append("}");
        }
    }

    /**
     * Returns true only for a class, never an interface, that loads and is assignable to one of
     * the listed base types that also load. A listed base type itself is kept, as is any class
     * that cannot be loaded. A class extending RuntimeException is excluded because
     * Exception.isAssignableFrom holds for it.
     */
    private static boolean _shouldExclude(ClassOrInterfaceDeclaration decl, ClassLoader cl)
    {
        if (decl.isInterface())
        {
            return false;
        }
        
        try
        {
            String fullyQualifiedName = decl.getFullyQualifiedName().orElse("");
            if (__EXCLUDED_SUBCLASSES.contains(fullyQualifiedName))
            {
                return false;
            }
            
            Class<?> clazz = _classForName(fullyQualifiedName, cl);
            for (String excludedClassName : __EXCLUDED_SUBCLASSES)
            {
                try
                {
                    Class<?> excludedClass = _classForName(excludedClassName, cl);
                    if (excludedClass.isAssignableFrom(clazz))
                    {
                        return true;
                    }
                }
                catch (TypeNotPresentException | ClassNotFoundException e)
                {
                    // Just forget the inexisted class
                }
            }
        }
        catch (TypeNotPresentException | ClassNotFoundException e)
        {
            // Just forget the inexisted class: keep it
        }
        
        return false;
    }

    /**
     * Writes each public field as [static ][readonly ]name:type; and returns whether the
     * declaration is an interface needing the separate static namespace. Interface static fields
     * are only flagged here, not written. Each written name goes into handled so an inherited
     * interface constant of the same name is not written again.
     */
    private static boolean _generateClassOrInterfaceFields(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, ClassLoader cl)
    {
        boolean interfaceWithStaticFields = false;
        Set<String> handled = new HashSet<>();
        
        for (FieldDeclaration field : decl.getFields())
        {
            if (!field.isPublic())
            {
                continue;
            }
            if (field.isStatic() && decl.isInterface())
            {
                // Do not handle static fields in ts interface
                interfaceWithStaticFields = true;
                continue;
            }

            // One declaration may hold several variables, as in public int a, b; each gets its own
            // entry and the field's Javadoc is written again before each.
            for (VariableDeclarator variable : field.getVariables())
            {
                String name = variable.getNameAsString();
                handled.add(name);
                
                field.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
                
                if (field.isStatic())
                {
                    classesInfo.append("static ");
                }
                if (field.isFinal())
                {
                    classesInfo.append("readonly ");
                }
                classesInfo.append(name)
                    .append(":")
                    .append(_convertTypeToTS(variable.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, false, cl))
                    .append(";");
            }
        }
        
        // Handle static fields inherited from parent interfaces
        if (!decl.isInterface())
        {
            // A class writes constants of its implemented interfaces into its own body as static
            // readonly; an interface without its own static fields only checks whether a parent
            // has any, since those go into the separate namespace.
            _generateParentInterfacesStaticFields(classesInfo, decl, cl, handled, false);
        }
        else if (!interfaceWithStaticFields)
        {
            interfaceWithStaticFields = _hasParentInterfacesStaticFields(decl, cl); 
        }
        
        return interfaceWithStaticFields;
    }

    /**
     * Writes the body of the static namespace: own public static fields first, as const when
     * final, then parent interfaces' static fields through reflection with targetIsInterface true,
     * so they are also written as const. The shared handled set lets an own field hide an
     * inherited one of the same name.
     */
    private static void _generateInterfaceStaticFields(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, ClassLoader cl)
    {
        Set<String> handled = new HashSet<>();
        
        for (FieldDeclaration field : decl.getFields())
        {
            if (field.isPublic() && field.isStatic())
            {
                for (VariableDeclarator variable : field.getVariables())
                {
                    String name = variable.getNameAsString();
                    handled.add(name);
                    
                    field.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));

                    if (field.isFinal())
                    {
                        classesInfo.append("const ");
                    }
                    classesInfo.append(name)
                        .append(":")
                        .append(_convertTypeToTS(variable.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, false, cl))
                        .append(";");
                }
            }
        }

        _generateParentInterfacesStaticFields(classesInfo, decl, cl, handled, true);
    }

    /**
     * Checks the same parents _generateParentInterfacesStaticFields would write from: extended
     * interfaces for an interface, implemented ones for a class. It stops at the first loaded
     * parent with a public static field; parents that cannot be resolved or loaded count as having
     * none.
     */
    private static boolean _hasParentInterfacesStaticFields(ClassOrInterfaceDeclaration decl, ClassLoader cl)
    {
        boolean result = false;
        for (ClassOrInterfaceType interfaceType : decl.isInterface() ? decl.getExtendedTypes() : decl.getImplementedTypes())
        {
            // Names are resolved against the directly enclosing class when there is one, otherwise
            // against the declaration itself; that class's member types and supertypes are then
            // searched first by _resolveFullyQualifiedName.
            String contextName = decl.getParentNode()
                    .filter(p -> p instanceof ClassOrInterfaceDeclaration)
                    .map(p -> (ClassOrInterfaceDeclaration) p)
                    .orElse(decl)
                    .getFullyQualifiedName().get();
            String fullyQualifiedName = _resolveFullyQualifiedName(interfaceType.getNameWithScope(), interfaceType.findCompilationUnit().orElse(null), contextName , cl);

            try
            {
                Class<?> interfaceClass = _classForName(fullyQualifiedName, cl);
                result = _hasInterfaceStaticFields(interfaceClass);
            }
            catch (TypeNotPresentException | ClassNotFoundException e)
            {
                // Just forget the inexisted class
                continue;
            }
            
            // Do not continue
            if (result)
            {
                break;
            }
        }
        
        return result;
    }

    /**
     * Class.getFields covers public fields declared in the interface and those inherited from its
     * superinterfaces, so constants of grandparent interfaces are found too; the first public
     * static one ends the search.
     */
    private static boolean _hasInterfaceStaticFields(Class<?> itf)
    {
        for (java.lang.reflect.Field field : itf.getFields())
        {
            Set<AccessFlag> accessFlags = field.accessFlags();
            if (accessFlags.contains(AccessFlag.STATIC) && accessFlags.contains(AccessFlag.PUBLIC))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * For each direct parent interface that resolves and loads, writes its public static fields
     * with one shared handled set, so a constant reachable through two parents or already declared
     * in the source is written once. targetIsInterface chooses const for an interface namespace or
     * static readonly for a class body.
     */
    private static void _generateParentInterfacesStaticFields(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, ClassLoader cl, Set<String> handled, boolean targetIsInterface)
    {
        for (ClassOrInterfaceType interfaceType : decl.isInterface() ? decl.getExtendedTypes() : decl.getImplementedTypes())
        {
            String contextName = decl.getParentNode()
                    .filter(p -> p instanceof ClassOrInterfaceDeclaration)
                    .map(p -> (ClassOrInterfaceDeclaration) p)
                    .orElse(decl)
                    .getFullyQualifiedName().get();
            String fullyQualifiedName = _resolveFullyQualifiedName(interfaceType.getNameWithScope(), interfaceType.findCompilationUnit().orElse(null), contextName , cl);

            try
            {
                Class<?> interfaceClass = _classForName(fullyQualifiedName, cl);

                _generateInterfaceStaticFields(classesInfo, interfaceClass, handled, cl, targetIsInterface);
            }
            catch (TypeNotPresentException | ClassNotFoundException e)
            {
                // Just forget the inexisted class
            }
        }
    }

    /**
     * Each written field is preceded by a comment naming its declaring interface, which may be a
     * grandparent reached through getFields. The raw field class is passed as both the class and
     * its generic type, with an empty type-argument map.
     */
    private static void _generateInterfaceStaticFields(ClassesInfo classesInfo, Class<?> itf, Set<String> handled, ClassLoader cl, boolean targetIsInterface)
    {
        for (java.lang.reflect.Field field : itf.getFields())
        {
            Set<AccessFlag> accessFlags = field.accessFlags();
            if (accessFlags.contains(AccessFlag.STATIC) && accessFlags.contains(AccessFlag.PUBLIC))
            {
                String name = field.getName();
                if (!handled.contains(name))
                {
                    handled.add(name);
                    
                    classesInfo.append(System.lineSeparator())
                        .append("/** Inherited from ").append(field.getDeclaringClass().getName()).append(" */")
                        .append(System.lineSeparator());

                    if (accessFlags.contains(AccessFlag.FINAL))
                    {
                        classesInfo.append(targetIsInterface ? "const " : "static readonly ");
                    }
                    classesInfo.append(field.getName())
                        .append(":")
                        .append(_convertJavaClassToTS(field.getType(), field.getType(), classesInfo, Map.of(), cl, false, false))
                        .append(";");
                }
            }
        }
    }
    
    /**
     * Collects names, not signatures, of abstract methods declared in a class, so one abstract
     * overload marks every method of that name; for an interface the set stays empty.
     */
    private static Set<String> _getMethodsWithAtLeastOneAbstractSignature(ClassOrInterfaceDeclaration decl)
    {
        Set<String> methodWithAtLeastOneAbstractSignature = new HashSet<>();
        if (!decl.isInterface())
        {
            // Interface methods do not has access modifiers
            for (MethodDeclaration method : decl.getMethods())
            {
                if (method.isAbstract())
                {
                    methodWithAtLeastOneAbstractSignature.add(method.getNameAsString());
                }
            }
        }
        
        return methodWithAtLeastOneAbstractSignature;
    }
    
    /**
     * Writes static and abstract straight into the output, so it must run after the method's
     * Javadoc and before its name.
     */
    private static void _handleStaticAndAbstract(Set<String> methodWithAtLeastOneAbstractSignature, MethodDeclaration method, ClassOrInterfaceDeclaration decl, ClassesInfo classesInfo)
    {
        if (method.isStatic())
        {
            classesInfo.append("static ");
        }
        
        // A name with any abstract overload makes every overload abstract. In an abstract class
        // every listed method is marked abstract, including concrete ones. A static method never
        // is, as TypeScript forbids static with abstract.
        if (!method.isStatic() && (methodWithAtLeastOneAbstractSignature.contains(method.getNameAsString()) || (decl.isAbstract() && !decl.isInterface())))
        {
            classesInfo.append("abstract ");
        }
    }

    /**
     * The parser gives the element type for a source parameter String... args, so the name gets
     * ... here and _suffixVarArgsType adds [] to the type, producing ...args:string[].
     */
    private static String _prefixVarArgsName(Parameter param)
    {
        return param.isVarArgs() ? "..." : "";
    }
    
    /**
     * A reflected varargs parameter already has an array class as its type, so only the ... prefix
     * is needed; the converted type already ends in [].
     */
    private static String _prefixVarArgsName(java.lang.reflect.Parameter param)
    {
        return param.isVarArgs() ? "..." : "";
    }

    private static String _suffixVarArgsType(Parameter param)
    {
        return param.isVarArgs() ? "[]" : "";
    }
    
    /**
     * Emits members in three passes: every constructor, then public source methods except static
     * ones in interfaces, then signatures found only through reflection by
     * _addDefaultMethodsFromInterfaces. Parameter names pass through _escapeParamName so reserved
     * words stay usable.
     */
    private static void _generateClassOrInterfaceMethods(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, boolean avoidUselessComments, ClassLoader cl)
    {
        // Start by all method having at least one abstract signature
        Set<String> methodWithAtLeastOneAbstractSignature = _getMethodsWithAtLeastOneAbstractSignature(decl);
        
        // Constructors are written whatever their visibility, each as constructor<...>(params);
        // with no return type.
        for (ConstructorDeclaration constructor : decl.getConstructors())
        {
            constructor.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
            classesInfo.append("constructor");
            if (!constructor.getTypeParameters().isEmpty())
            {
                classesInfo.append("<");
                classesInfo.append(
                        constructor.getTypeParameters().stream().map(tp -> _convertTypeToTS(tp, decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, false, cl)).collect(Collectors.joining(","))
                );
                classesInfo.append(">");
            }
            classesInfo.append("(");

            List<String> params = new ArrayList<>();
            for (Parameter param : constructor.getParameters())
            {
                String paramStr = 
                    _prefixVarArgsName(param)
                    + _escapeParamName(param.getNameAsString())
                    + ":"
                    + _convertTypeToTS(param.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(),
                        classesInfo, false, false, cl)
                    + _suffixVarArgsType(param);
                params.add(paramStr);
            }
            classesInfo.append(String.join(",", params));
            classesInfo.append(");");
        }

        for (MethodDeclaration method : decl.getMethods())
        {
            if (!method.isPublic() || (method.isStatic() && decl.isInterface()))
            {
                // Do not handle non public methods and static methods in interfaces
                continue;
            }

            // With avoidUselessComments false every Javadoc is written; the flag only suppresses
            // methods of classes outside the three listed cases.
            method.getJavadocComment().ifPresent(jd -> {
                if (
                        // Always handle the method with the same name than the classs
                    method.getNameAsString().equals(decl.getNameAsString())
                        // Always handle methods in interface 
                 || decl.isInterface()
                        // Handle the methods of a class without parent node and implementing nothing
                 || !decl.getParentNode().isPresent() && decl.getImplementedTypes().size() == 0
                )
                {
                    _writeJavadoc(classesInfo, jd);
                }
                else if (!avoidUselessComments)
                {

                    _writeJavadoc(classesInfo, jd);
                }
            });
            
            _handleStaticAndAbstract(methodWithAtLeastOneAbstractSignature, method, decl, classesInfo);
            
            classesInfo.append(method.getNameAsString());
            // Generate type parameters if present
            if (!method.getTypeParameters().isEmpty())
            {
                classesInfo.append("<");
                classesInfo.append(
                        method.getTypeParameters().stream().map(tp -> _convertTypeToTS(tp, decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, false, cl)).collect(Collectors.joining(","))
                );
                classesInfo.append(">");
            }

            classesInfo.append("(");

            List<String> params = new ArrayList<>();
            for (Parameter param : method.getParameters())
            {
                String paramStr =
                        _prefixVarArgsName(param)
                        + _escapeParamName(param.getNameAsString())
                        + ":"
                        + _convertTypeToTS(param.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), 
                            classesInfo, false, false, cl)
                        + _suffixVarArgsType(param);
                params.add(paramStr);
            }
            classesInfo.append(String.join(",", params));
            // The result reads name<typeParams>(p1:T1,...):R; for example public <T> List<T>
            // wrap(T... items) gives wrap<T>(...items:T[]):T[], since List<T> maps to an array of
            // its first argument.
            classesInfo.append("):")
                .append(_convertTypeToTS(method.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, true, cl))
                .append(";");
        }
        
        // Step 2: now go from java interfaces/classes.
        _addDefaultMethodsFromInterfaces(classesInfo, decl, cl);
    }
    
    /**
     * The first clause never repeats a signature the source class declares, and needs one of: the
     * class declares another overload of that name, the method is an interface default method and
     * the target is a class, or its declaring class is abstract. The last clause stands alone: for
     * an abstract source type, every method whose declaring type is an interface is repeated. A
     * class declaring foo(String) that inherits foo(int) thus gets foo(int) repeated, so its
     * declaration lists both overloads.
     */
    private static boolean _doesMethodRequireARepetition(Method method, Set<String> declaredMethodNames, Set<String> declaredMethodSignatures, String signature, ClassOrInterfaceDeclaration decl)
    {
        // Try to avoid useless repetition
        return !declaredMethodSignatures.contains(signature)
           && (
                   declaredMethodNames.contains(method.getName())
                   || (
                           method.isDefault()
                             // Default methods are repeated in classes, not in interfaces
                        && !decl.isInterface() 
                      )
                   || (
                           !method.getDeclaringClass().isInterface()
                             && method.getDeclaringClass().accessFlags().contains(AccessFlag.ABSTRACT)
                      )
              )
                        // In the case of abstract class from interface, the defined methods must be repliated
           || (
                    method.getDeclaringClass().isInterface() && decl.isAbstract()
              );
    }

    /**
     * Appends signatures the source does not show: inherited overloads of redeclared names,
     * interface default methods in classes, methods from abstract superclasses, and interface
     * methods when the source type is abstract. Each is built from reflection with type variables
     * replaced by the actual arguments the class supplies, and all are sorted and appended after
     * the source members.
     */
    private static void _addDefaultMethodsFromInterfaces(ClassesInfo classesInfo, ClassOrInterfaceDeclaration decl, ClassLoader cl)
    {
        // Add the Java's interface methods in TS
        // Pay attention, in this function, we cannot access directly to the java interface: the target full 
        // qualified may not exist...
        
        try
        {
            // seenMethods is keyed by _signature, which holds only the name and erased parameter
            // types, so methods differing only in return type share one entry and the first seen
            // wins. Nothing is added when the class cannot be loaded.
            Map<String, Method> seenMethods = new HashMap<>();
            Class<?> clz = _classForName(decl.getFullyQualifiedName().get(), cl);
            // Add methods in the reverse order to always have the same signature first! (coming from root to top)
            List<Method> methods = Arrays.asList(clz.getMethods());
            Collections.reverse(methods);
            
            Method[] declaredMethods = clz.getDeclaredMethods();
            // declaredMethodNames is a mutable set because each repeated method adds its name
            // below, while declaredMethodSignatures stays fixed; methods the class declares itself
            // always fail the signature test and are never repeated.
            Set<String> declaredMethodNames = new HashSet<>(Arrays.stream(declaredMethods).map(Method::getName).collect(Collectors.toSet()));
            Set<String> declaredMethodSignatures = Arrays.stream(declaredMethods).map(m -> _signature(m)).collect(Collectors.toSet());
            List<String> result = new ArrayList<>();
            
            for (Method method : methods)
            {
                String signature = _signature(method);
      
                if (!seenMethods.containsKey(signature))
                {
                    StringBuffer localResult = new StringBuffer();
                    seenMethods.put(signature, method);
                    
                    if (_doesMethodRequireARepetition(method, declaredMethodNames, declaredMethodSignatures, signature, decl))
                    {
                        // Try to avoid useless repetition
                        declaredMethodNames.add(method.getName()); // Feed the set so that other signatures of this name are repeated too
                        // Apache Commons Lang TypeUtils.getTypeArguments maps the type variables
                        // of the declaring type, and of the types between it and clz, to the
                        // arguments clz supplies. For a class implementing Comparator<String>, T
                        // maps to String, so the inherited default reversed() is written
                        // reversed():java.util.Comparator<string>; variables left open stay
                        // unmapped and keep their names.
                        Map<TypeVariable<?>, Type> realTypeArguments = org.apache.commons.lang3.reflect.TypeUtils.getTypeArguments(clz, method.getDeclaringClass());
                        
                        Set<AccessFlag> accessFlags = method.accessFlags();
                        // Every repeated method but a static one is marked abstract when the
                        // source class is abstract.
                        if (decl.isAbstract() && !accessFlags.contains(AccessFlag.STATIC))
                        {
                            localResult.append("abstract ");
                        }
                        if (accessFlags.contains(AccessFlag.STATIC))
                        {
                            localResult.append("static ");
                        }
                        localResult.append(method.getName());
                        // Method type parameters are converted with ignoreExtends false, so their
                        // bounds are kept: <T extends Comparable<T>> becomes <T extends
                        // java.lang.Comparable<T>>, and an unbounded T gets extends any from its
                        // implicit Object bound.
                        if (method.getTypeParameters().length > 0)
                        {
                            localResult.append("<").append(
                                    Arrays.stream(method.getTypeParameters()).map(tp -> _convertJavaTypeToTS(tp, classesInfo, realTypeArguments, cl, false, false)).collect(Collectors.joining(","))
                            ).append(">");
                        }
                        localResult.append("(");
        
                        java.lang.reflect.Parameter[] params = method.getParameters();
                        List<String> paramStrs = new ArrayList<>();
                        for (java.lang.reflect.Parameter param : params)
                        {
                            // Parameter names come from reflection, so they read arg0, arg1 and so
                            // on unless the class file keeps parameter names. Types are converted
                            // with ignoreExtends true, so an open type variable is written by name
                            // without its bound.
                            String paramName = param.getName();
                            String paramType = _convertJavaClassToTS(param.getType(), param.getParameterizedType(), classesInfo, realTypeArguments, cl, false, true);
                            paramStrs.add(_prefixVarArgsName(param) + _escapeParamName(paramName) + ":" + paramType);
                        }
        
                        localResult.append(String.join(",", paramStrs));
                        localResult.append("):");
                        
                        String returnType = _convertJavaClassToTS(method.getReturnType(), method.getGenericReturnType(), classesInfo, realTypeArguments, cl, false, true);

                        localResult.append(returnType);
                        localResult.append(";");
                        
                        result.add(localResult.toString());   
                    }
                }
            }
            // Write the signatures sorted to have a stable output
            Collections.sort(result);
            result.forEach(r -> classesInfo.append(r));
        }
        catch (TypeNotPresentException | ClassNotFoundException e)
        {
            // Just forget the inexisted class
        }
    }
    
    /**
     * Builds name(type,...) from erased parameter class names, for example
     * put(java.lang.Object,java.lang.Object) for Map.put; the return type is not part of it.
     */
    private static String _signature(Method method)
    {
        return method.getName() + "(" + Arrays.stream(method.getParameterTypes()).map(Class::getName).collect(Collectors.joining(",")) + ")";
    }
    
    /**
     * Converts a type standing for a type variable. If realTypeArguments maps it to an actual
     * type, that type is converted instead. Otherwise, with ignoreGenericsNames the variable is
     * replaced by its first bound, or any; without it the variable keeps its name, '$' turned to
     * '.', plus an extends clause unless ignoreExtends is set.
     */
    private static String _getFinalArgumentType(Type genericType, Map<TypeVariable<?>, Type> realTypeArguments, ClassesInfo classesInfo, ClassLoader cl, boolean ignoreGenericsNames, boolean ignoreExtends)
    {
        Type type = realTypeArguments.get(genericType);
        if (type != null)
        {
            String gtype = type.getTypeName();
            if (__JAVA_TO_TS_TYPE_MAP.containsKey(gtype))
            {
                // Always manage primitives inside generics
                if (gtype.equals(Object.class.getSimpleName()) || gtype.equals(Object.class.getName()))
                {
                    return "any";
                }
                else
                {
                    // Only a mapped plain class can match the simple map here, since a
                    // parameterized type's name includes its arguments; for T mapped to String,
                    // gtype is java.lang.String and the result is string.
                    return _convertJavaClassToSimpleTS(genericType, classesInfo, realTypeArguments, gtype, cl, ignoreGenericsNames, ignoreExtends);
                }
            }
            else
            {
                // Converted like any other type, as it stands where the variable was used: no
                // extends clause
                return _convertJavaTypeToTS(type, classesInfo, realTypeArguments, cl, ignoreGenericsNames, true);
            }
        }
        else if (ignoreGenericsNames)
        {
            // As below, the variable is put into the map with a null value before its bound is
            // converted, so a self-referencing bound such as E extends Enum<E> gives any for E.
            if (genericType instanceof TypeVariable<?> genericTypeVar && genericTypeVar.getBounds().length > 0 && !realTypeArguments.containsKey(genericType))
            {
                // The copy keeps the null marker local to this bound's conversion. Every reflected
                // variable has at least one bound, java.lang.Object when none is written, so an
                // unbounded T converts through Object to any.
                Map<TypeVariable<?>, Type> localRealTypeArguments = new HashMap<>(realTypeArguments);
                localRealTypeArguments.put(genericTypeVar, null);
                return _convertJavaTypeToTS(genericTypeVar.getBounds()[0], classesInfo, localRealTypeArguments, cl, ignoreGenericsNames, ignoreExtends);
            }
            else
            {
                // Reached for a variable already being expanded, which the null entry marks, or
                // for a type that is not a variable, so recursion through a self-referencing bound
                // ends in any.
                return "any";
            }
        }
        else
        {
            // Names are kept here with a bound added: for T extends Comparable<T>, the bound is
            // converted with T marked null, so its inner T stays a bare name and the result is T
            // extends java.lang.Comparable<T>.
            String extended = "";
            if (!ignoreExtends && genericType instanceof TypeVariable<?> genericTypeVar && genericTypeVar.getBounds().length > 0)
            {
                Map<TypeVariable<?>, Type> localRealTypeArguments;
                if (!realTypeArguments.containsKey(genericType))
                {
                    // Copy the map
                    localRealTypeArguments = new HashMap<>(realTypeArguments);
                    localRealTypeArguments.put(genericTypeVar, null);
                }
                else
                {
                    localRealTypeArguments = realTypeArguments;
                }
                
                if (!realTypeArguments.containsKey(genericType) || realTypeArguments.get(genericType) != null)
                {
                    // Do not add extend if the type exists but if it is null (determination of a parameterized type
                    extended = " extends " + _convertJavaTypeToTS(genericTypeVar.getBounds()[0], classesInfo, localRealTypeArguments, cl, ignoreGenericsNames, ignoreExtends); 
                }
            }

            return genericType.getTypeName().replace('$', '.') + extended;
        }
    }
    
    /**
     * Strips the generic argument list and one trailing "[]". Example: "java.util.List<T>[]"
     * becomes "java.util.List". This is used to compare a generic type's name with its raw class.
     */
    private static String _simplifyName(String complexName)
    {
        String name = complexName;
        int i = Strings.CS.indexOf(name, "<");
        if (i != -1)
        {
            name = complexName.substring(0, i);
        }
        return Strings.CS.removeEnd(name, "[]");
    }
    
    /**
     * Converts a reflected type given as its erased class plus its generic form. Arrays recurse on
     * the component, keeping the generic component when present. A generic form whose name,
     * stripped of arguments and one [], differs from the class name is a type variable: for <T> T
     * get() the class is Object but the name is T. Otherwise the class becomes a simple TypeScript
     * type, a function type, or its dotted qualified name with arguments after its hierarchy is
     * recorded as required.
     */
    private static String _convertJavaClassToTS(Class<?> clazz, Type genericType, ClassesInfo classesInfo, Map<TypeVariable<?>, Type> realTypeArguments, ClassLoader cl, boolean ignoreGenericsNames, boolean ignoreExtends)
    {
        if (clazz.isArray())
        {
            return _convertJavaClassToTS(
                    clazz.getComponentType(),
                    genericType instanceof GenericArrayType genericArrayType ? genericArrayType.getGenericComponentType() : clazz.getComponentType(),
                    classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends) + "[]";
        }
        else if (!_simplifyName(genericType.getTypeName()).equals(clazz.getTypeName()))
        {
            // Case of <T> (generic with no type information (ex: Class.newInstance())
            return _getFinalArgumentType(genericType, realTypeArguments, classesInfo, cl, ignoreGenericsNames, ignoreExtends);
        }
        else
        {
            String simpleName = clazz.getSimpleName();
            if (__JAVA_TO_TS_TYPE_MAP.containsKey(simpleName))
            {
                return _convertJavaClassToSimpleTS(genericType, classesInfo, realTypeArguments, simpleName, cl, ignoreGenericsNames, ignoreExtends);
            }
            else
            {
                // Nested class names use '.' in the output, so java.util.Map$Entry becomes
                // java.util.Map.Entry, matching the namespace nesting used for declarations.
                String fullyQualifiedName = clazz.getName().replace('$', '.');
                if (__JAVA_TO_TS_FUNCTIONS.containsKey(fullyQualifiedName))
                {
                    return _convertJavaClassToTSFunction(genericType, classesInfo, realTypeArguments, fullyQualifiedName, cl, ignoreGenericsNames, ignoreExtends);
                }
                else
                {
                    // Records the class, its superclasses and all its interfaces as required, so
                    // generateMissingDefinitions can emit placeholders for any that never get a
                    // declaration.
                    _addRecursivelyRequiredInterfaces(classesInfo, fullyQualifiedName, cl);

                    if (genericType instanceof ParameterizedType paramType)
                    {
                        Type[] typeArgs = paramType.getActualTypeArguments();
                        if (typeArgs.length > 0)
                        {
                            String generics = Arrays.stream(typeArgs)
                                    .map(t -> _convertJavaTypeToTS(t, classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends))
                                    .collect(Collectors.joining(","));
                            return fullyQualifiedName + "<" + generics + ">";
                        }
                    }
                    else if (clazz.getTypeParameters().length > 0)
                    {
                        // A raw use of a generic class gets one argument per type parameter, each
                        // from its first bound; Comparable's T has only the implicit Object bound,
                        // so a raw Comparable is written java.lang.Comparable<any>.
                        String generics = Arrays.stream(clazz.getTypeParameters()).map(tp -> {

                            // As in _getFinalArgumentType, a variable whose bound is being
                            // converted higher up is mapped to null, so a raw self-referencing
                            // bound such as N extends Node gives any
                            if (tp.getBounds().length > 0 && (!realTypeArguments.containsKey(tp) || realTypeArguments.get(tp) != null))
                            {
                                Map<TypeVariable<?>, Type> localRealTypeArguments = new HashMap<>(realTypeArguments);
                                localRealTypeArguments.put(tp, null);
                                return _convertJavaTypeToTS(tp.getBounds()[0], classesInfo, localRealTypeArguments, cl, ignoreGenericsNames, ignoreExtends);
                            }
                            else
                            {
                                return "any";
                            }
                        }).collect(Collectors.joining(","));

                        return fullyQualifiedName + "<" + generics + ">";
                    }
                
                    return fullyQualifiedName;
                }
            }
        }
    }
    
    /**
     * Fills the template placeholders in order with the converted type arguments and returns the
     * Java name, with its arguments, joined to the arrow type by |.
     * BiFunction<String,Integer,Long> gives
     * java.util.function.BiFunction<string,number,number>|((value1: string, value2: number) =>
     * number); without arguments every placeholder becomes any.
     */
    private static String _convertJavaClassToTSFunction(Type genericType, ClassesInfo classesInfo, Map<TypeVariable<?>, Type> realTypeArguments, String fullyQualifiedName, ClassLoader cl, boolean ignoreGenericsNames, boolean ignoreExtends)
    {
        String replacement = __JAVA_TO_TS_FUNCTIONS.get(fullyQualifiedName);
        List<String> generics = new ArrayList<>(); 
        if (genericType instanceof ParameterizedType paramType)
        {
            Type[] typeArgs = paramType.getActualTypeArguments();
            if (typeArgs.length > 0)
            {
                Arrays.stream(typeArgs)
                        .forEach(t -> generics.add(_convertJavaTypeToTS(t, classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends)));
            }
        }
        
        if (generics.size() > 0)
        {
            for (int i = 0; i < generics.size(); i++)
            {
                replacement = replacement.replace("{" + (i + 1) + "}", generics.get(i));
            }
        }
        else
        {
            for (int i = 0; i < 5; i++)
            {
                replacement = replacement.replace("{" + (i + 1) + "}", "any");
            }
        }

        return fullyQualifiedName + (generics.size() > 0 ? "<" + String.join(",", generics) + ">" : "") + "|(" + replacement + ")";
    }

    /**
     * Expands a type found in the simple map. With type arguments, an Array type becomes its first
     * argument followed by [], so List<String> is string[], while Set and Map keep every argument,
     * so Map<String,Integer> is Map<string,number>. Without arguments collections get any in each
     * slot and other names return their mapped type.
     */
    private static String _convertJavaClassToSimpleTS(Type genericType, ClassesInfo classesInfo, Map<TypeVariable<?>, Type> realTypeArguments, String simpleName, ClassLoader cl, boolean ignoreGenericsNames, boolean ignoreExtends)
    {
        String tsType = __JAVA_TO_TS_TYPE_MAP.get(simpleName);
        if (genericType instanceof ParameterizedType paramType)
        {
            Type[] typeArgs = paramType.getActualTypeArguments();

            if (tsType.equals("Array") && typeArgs.length > 0)
            {
                return _convertJavaTypeToTS(typeArgs[0], classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends) + "[]";
            }
            else if (tsType.equals("Set") || tsType.equals("Map"))
            {
                String generics = Arrays.stream(typeArgs)
                        .map(t -> _convertJavaTypeToTS(t, classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends))
                        .collect(Collectors.joining(","));

                return tsType + "<" + generics + ">";
            }
        }
        
        if (tsType.equals("Array"))
        {
            // No type found
            return "any[]";
        }
        else if (tsType.equals("Set"))
        {
            // No type found
            return tsType + "<any>";
        }
        else if (tsType.equals("Map"))
        {
            // No type found
            return tsType + "<any,any>";
        }
        else if (tsType.equals("any"))
        {
            // A type mapped to any that is not java.lang.Object itself is resolved further as a
            // type variable.
            if (!genericType.getTypeName().equals(Object.class.getName()))
            {
                return _getFinalArgumentType(genericType, realTypeArguments, classesInfo, cl, ignoreGenericsNames, ignoreExtends);
            }
            else
            {
                return tsType;
            }
        }
        else
        {
            // TypeScript type mapping
            return tsType;
        }
    }

    /**
     * Dispatches a reflected Type by kind: classes and parameterized types go to
     * _convertJavaClassToTS with the raw class, variables to _getFinalArgumentType. A wildcard
     * with no lower bound, such as ? or ? extends Number, becomes any, while ? super Integer
     * becomes number. Any other Type, such as a generic array type reached directly, is written
     * with toString.
     */
    private static String _convertJavaTypeToTS(Type type, ClassesInfo classesInfo, Map<TypeVariable<?>, Type> realTypeArguments, ClassLoader cl, boolean ignoreGenericsNames, boolean ignoreExtends)
    {
        if (type instanceof Class<?> clazz)
        {
            return _convertJavaClassToTS(clazz, type, classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends);
        }
        else if (type instanceof ParameterizedType paramType)
        {
            return _convertJavaClassToTS((Class<?>) paramType.getRawType(), paramType, classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends);
        }
        else if (type instanceof TypeVariable<?> typeVar)
        {
            return _getFinalArgumentType(typeVar, realTypeArguments, classesInfo, cl, ignoreGenericsNames, ignoreExtends);
        }
        else if (type instanceof WildcardType wildcardType)
        {
            if (wildcardType.getLowerBounds().length == 0)
            {
                // No lower bound
                return "any";
            }
            else
            {
                return _convertJavaTypeToTS(wildcardType.getLowerBounds()[0], classesInfo, realTypeArguments, cl, ignoreGenericsNames, ignoreExtends);
            }
        }
        else
        {
            return type.toString();
        }
    }

    /**
     * Writes a TypeScript enum holding only the constant names, each followed by a comma, so enum
     * Color { RED, GREEN } in package p becomes declare namespace p{enum Color{RED,GREEN,}};
     * constructor arguments, fields and methods are not written.
     */
    private static void _generateEnum(ClassesInfo classesInfo, EnumDeclaration decl)
    {
        classesInfo.append("declare namespace ").append(StringUtils.substringBeforeLast(decl.getFullyQualifiedName().get(), ".")).append("{");

        decl.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
        classesInfo.append("enum ").append(decl.getNameAsString()).append("{");
        
        for (EnumConstantDeclaration entry : decl.getEntries())
        {
            entry.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
            classesInfo.append(entry.getNameAsString())
                .append(",");
        }
        
        classesInfo.append("}}");
    }
    
    /**
     * Writes a record as a class: each component becomes an accessor, then the constructors, then
     * public methods. Type parameters are written by name only, without bounds. For record
     * Point(int x, int y) the body is x():number;y():number;constructor(x: number,y: number);.
     */
    private static void _generateRecord(ClassesInfo classesInfo, RecordDeclaration decl, ClassLoader cl)
    {
        classesInfo.addExistingClasseOrInterface(decl.getFullyQualifiedName().get());
        
        classesInfo.append("declare namespace ").append(StringUtils.substringBeforeLast(decl.getFullyQualifiedName().get(), ".")).append("{");

        decl.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
        classesInfo.append("class ").append(decl.getNameAsString());
        
        if (!decl.getTypeParameters().isEmpty())
        {
            classesInfo.append("<").append(decl.getTypeParameters().stream().map(tp -> tp.getNameAsString()).collect(Collectors.joining(","))).append(">");
        }
        
        classesInfo.append("{");
        
        for (Parameter component : decl.getParameters())
        {
            classesInfo.append(component.getNameAsString()).append("():")
                .append(_convertTypeToTS(component.getType(), decl.findCompilationUnit().orElse(null), decl.getFullyQualifiedName().get(), classesInfo, false, false, cl))
                .append(";");
        }
        
        // Without explicit constructors the canonical one is written, taking every component in
        // declaration order; otherwise only the public declared constructors appear.
        if (decl.getConstructors().size() == 0)
        {
            classesInfo.append("constructor(");
            List<String> params = new ArrayList<>();
            for (Parameter component : decl.getParameters())
            {
                params.add(component.getNameAsString() + ": " + _convertTypeToTS(component.getType(), decl.findCompilationUnit().orElse(null), decl.getNameAsString(), classesInfo, false, false, cl));
            }
            classesInfo.append(String.join(",", params)).append(");");
        }
        else
        {
            for (ConstructorDeclaration constructor : decl.getConstructors())
            {
                if (!constructor.isPublic())
                {
                    // Do not handle non public constructors
                    continue;
                }
                
                constructor.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
                classesInfo.append("constructor(");
                List<String> params = new ArrayList<>();
                for (Parameter param : constructor.getParameters())
                {
                    params.add(_prefixVarArgsName(param) + param.getNameAsString() + ": " + _convertTypeToTS(param.getType(), decl.findCompilationUnit().orElse(null), decl.getNameAsString(), classesInfo, false, false, cl)
                            + _suffixVarArgsType(param));
                }
                classesInfo.append(String.join(",", params)).append(");");
            }
        }
        
        for (MethodDeclaration method : decl.getMethods())
        {
            if (!method.isPublic())
            {
                continue;
            }
            
            method.getJavadocComment().ifPresent(jd -> _writeJavadoc(classesInfo, jd));
            if (method.isStatic())
            {
                classesInfo.append("static ");
            }
            classesInfo.append(method.getNameAsString());
            classesInfo.append("(");
            List<String> params = new ArrayList<>();
            for (Parameter param : method.getParameters())
            {
                params.add(param.getNameAsString() + ": " + _convertTypeToTS(param.getType(), decl.findCompilationUnit().orElse(null), decl.getNameAsString(), classesInfo, false, false, cl));
            }
            classesInfo.append(String.join(",", params)).append("):")
                .append(_convertTypeToTS(method.getType(), decl.findCompilationUnit().orElse(null), decl.getNameAsString(), classesInfo, false, true, cl)).append(";");
        }
        
        classesInfo.append("}}");
    }

    private static void _writeJavadoc(ClassesInfo classesInfo, JavadocComment javadocComment)
    {
        Javadoc javadoc = javadocComment.parse();
        
        classesInfo.append(System.lineSeparator())
            .append("/**")
            .append(System.lineSeparator());
    
        // Description
        JavadocDescription description = javadoc.getDescription();
        if (!description.isEmpty())
        {
            String[] lines = description.toText().split("\n");
            for (String line : lines)
            {
                classesInfo.append(" * ").append(javaDoc2Text(line).trim()).append(System.lineSeparator());
            }
        }
        
        for (JavadocBlockTag tag : javadoc.getBlockTags())
        {
            // Tags that carry a name, such as @param, get it from _javaDocParamName; others, such
            // as @return, get only their content.
            classesInfo.append(" * @").append(tag.getTagName()).append(" ")
                .append(_javaDocParamName(tag))
                .append(javaDoc2Text(tag.getContent().toText()))
                .append(System.lineSeparator());
        }

        classesInfo.append(" */").append(System.lineSeparator());
    }
    
    private static String _javaDocParamName(JavadocBlockTag tag)
    {
        if (tag.getName().isPresent())
        {
            String name = tag.getName().get();
            if (name.startsWith("<"))
            {
                name = StringUtils.substringBefore(name, ">").substring(1);
            }
            
            return javaDoc2Text(name) + " ";
        }
        
        return "";
    }
    
    /**
     * Turns code and pre tags into Markdown back-quotes, then escapes every remaining <, so
     * <code>x</code> gives `x` and List<String> gives List&lt;String>. The tag replacements must
     * run first, or their < would already be escaped; only the lowercase tag spellings match.
     */
    private static String javaDoc2Text(String jd)
    {
        return jd
            .replaceAll("<code>", "`")
            .replaceAll("</code>", "`")
            .replaceAll("<pre>", "```")
            .replaceAll("</pre>", "```")
            .replaceAll("<", "&lt;");
    }

    /**
     * Returns a type-parameter declaration with its bound, or null so _convertTypeToTS goes on
     * with plain conversion. A method type parameter prints as its name, a space and its bound,
     * hence the startsWith test; its bound is dropped when it converts to any. Under a class with
     * implementsOrExtends, the node itself must be a bounded TypeParameter. A method's <T extends
     * Number> gives T extends java.lang.Number.
     */
    private static String _convertExtendsTypes(com.github.javaparser.ast.type.Type type, CompilationUnit cu, String contextName, ClassesInfo classesInfo, boolean implementsOrExtends, boolean ignoreExtends, ClassLoader cl)
    {
        // Can we deduce the real correspondance
        String typeStr = type.asString();
        if (type.getParentNode().isPresent())
        {
            Node typeParent = type.getParentNode().get();
            if (typeParent instanceof MethodDeclaration methodDecl)
            {
                for (TypeParameter tp : methodDecl.getTypeParameters())
                {
                    if (typeStr.startsWith(tp.getNameAsString() + " ") && tp.getTypeBound().isNonEmpty())
                    {
                        // extends
                        String extended = _convertTypeToTS(tp.getTypeBound().get(0), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
                        return tp.getNameAsString() + ("any".equals(extended) ? "" : " extends " + extended);
                    }
                }
            }
            else if (typeParent instanceof ClassOrInterfaceDeclaration classDecl)
            {
                if (implementsOrExtends)
                {
                    if (type instanceof TypeParameter typeParam && !typeParam.getTypeBound().isEmpty())
                    {
                        return typeParam.getNameAsString() + " extends " + _convertTypeToTS(typeParam.getTypeBound().get(0), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
                    }
                }
                else
                {
                    for (TypeParameter tp : classDecl.getTypeParameters())
                    {
                        if (typeStr.startsWith(tp.getNameAsString() + " ") && tp.getTypeBound().isNonEmpty())
                        {
                            return tp.getNameAsString() + " extends " + _convertTypeToTS(tp.getTypeBound().get(0), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Converts a JavaParser type node. Arrays recurse and append []; type-parameter declarations
     * go through _convertExtendsTypes; names in the simple map use the simple mapping, except in
     * implements or extends positions; class types are resolved, recorded as required, and written
     * as a function type or a qualified name with converted arguments. Other nodes, such as an
     * unbounded type parameter, keep their source text.
     */
    private static String _convertTypeToTS(com.github.javaparser.ast.type.Type type, CompilationUnit cu, String contextName, ClassesInfo classesInfo, boolean implementsOrExtends, boolean ignoreExtends, ClassLoader cl)
    {
        if (type.isArrayType())
        {
            return _convertTypeToTS(type.asArrayType().getComponentType(), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl) + "[]";
        }
        
        // Can we deduce the real correspondance
        String typeStr = _convertExtendsTypes(type, cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
        if (typeStr != null)
        {
            return typeStr;
        }

        typeStr = type.asString();
        // The greedy pattern removes everything from the first < to the last >, so Map<String,
        // List<Integer>> gives Map; a qualified spelling such as java.util.Map is also a key of
        // the simple map.
        String simpleName = typeStr.replaceAll("<.*>", "");
        
        if (!implementsOrExtends && __JAVA_TO_TS_TYPE_MAP.containsKey(simpleName))
        {
            return _convertJavaToSimpleTS(type, cu, contextName, classesInfo, simpleName, implementsOrExtends, ignoreExtends, cl);
        }
        else if (type.isClassOrInterfaceType())
        {
            ClassOrInterfaceType classType = type.asClassOrInterfaceType();
            // A simple name that no candidate resolves, such as a type variable T, comes back
            // unchanged and is written as is.
            String fullyQualifiedName = _resolveFullyQualifiedName(classType.getNameWithScope(), cu, contextName, cl);

            _addRecursivelyRequiredInterfaces(classesInfo, fullyQualifiedName, cl);
            
            if (!implementsOrExtends && __JAVA_TO_TS_FUNCTIONS.containsKey(fullyQualifiedName))
            {
                return _convertJavaToTSFunction(cu, contextName, classesInfo, classType, fullyQualifiedName, implementsOrExtends, ignoreExtends, cl);
            }
            else
            {
                StringBuilder result = new StringBuilder(fullyQualifiedName);

                if (classType.getTypeArguments().isPresent())
                {
                    // Generate type arguments, if any
                    result.append("<");
                    // Type arguments are always converted with implementsOrExtends false, so for
                    // class Foo extends Base<Integer> the argument becomes number while Base keeps
                    // its qualified class name.
                    result.append(classType.getTypeArguments().get().stream().map(g -> _convertTypeToTS(g, cu, contextName, classesInfo, false, ignoreExtends, cl)).collect(Collectors.joining(",")));
                    result.append(">");
                }
                else
                {
                    // A raw reference to a loadable generic class gets its type parameters' bounds
                    // as arguments, converted with ignoreGenericsNames true, so a raw Comparable
                    // is written java.lang.Comparable<any>; when the class cannot be loaded the
                    // name stays without arguments.
                    try
                    {
                        Class<?> c = _classForName(fullyQualifiedName, cl);

                        if (c.getTypeParameters().length > 0)
                        {
                            // Put the bounds (or any) as generics
                            result.append("<");
                            List<String> generics = new ArrayList<>();
                            Arrays.stream(c.getTypeParameters()).forEach(tp -> {
                                generics.add(_convertJavaTypeToTS(tp, classesInfo, Map.of(), cl, true, ignoreExtends));
                            });
                            result.append(String.join(",", generics));
                            result.append(">");
                        }
                    }
                    catch (TypeNotPresentException | ClassNotFoundException e)
                    {
                        // Just forget the inexisted class
                    }
                }

                return result.toString();
            }
        }
        else if (type.isWildcardType())
        {
            com.github.javaparser.ast.type.WildcardType wildcardType = type.asWildcardType();
            // Both ? extends X and ? super X are written as X.
            if (wildcardType.getExtendedType().isPresent())
            {
                return _convertTypeToTS(wildcardType.getExtendedType().get(), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
            }
            else if (wildcardType.getSuperType().isPresent())
            {
                return _convertTypeToTS(wildcardType.getSuperType().get(), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl);
            }
            else
            {
                // Simply '?'
                return "any";
            }
        }
        else 
        {
            // Use the type "as is"
            return typeStr;
        }
    }

    /**
     * Source-side counterpart of _convertJavaClassToTSFunction, filling placeholders from the
     * written type arguments: Predicate<String> gives
     * java.util.function.Predicate<string>|((value: string) => boolean).
     */
    private static String _convertJavaToTSFunction(CompilationUnit cu, String contextName, ClassesInfo classesInfo, ClassOrInterfaceType classType, String fullyQualifiedName, boolean implementsOrExtends, boolean ignoreExtends,
            ClassLoader cl)
    {
        String replacement = __JAVA_TO_TS_FUNCTIONS.get(fullyQualifiedName);
        List<String> generics = new ArrayList<>(); 
        if (classType.getTypeArguments().isPresent())
        {
            List<com.github.javaparser.ast.type.Type> typeArgs = classType.getTypeArguments().get();
            for (com.github.javaparser.ast.type.Type typeArg : typeArgs)
            {
                generics.add(_convertTypeToTS(typeArg, cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl));
            }
        }
        
        if (generics.size() > 0)
        {
            for (int i = 0; i < generics.size(); i++)
            {
                replacement = replacement.replace("{" + (i + 1) + "}", generics.get(i));
            }
        }
        else
        {
            for (int i = 0; i < 5; i++)
            {
                replacement = replacement.replace("{" + (i + 1) + "}", "any");
            }
        }

        return fullyQualifiedName + (generics.size() > 0 ? "<" + String.join(",", generics) + ">" : "") + "|(" + replacement + ")";
    }

    /**
     * Source-side counterpart of _convertJavaClassToSimpleTS; here Set and Map arguments are
     * joined with ", ". List<String[]> gives string[][], because the first argument converts to
     * string[] and the Array case appends [].
     */
    private static String _convertJavaToSimpleTS(com.github.javaparser.ast.type.Type type, CompilationUnit cu, String contextName, ClassesInfo classesInfo, String simpleName, boolean implementsOrExtends, boolean ignoreExtends,
            ClassLoader cl)
    {
        String tsType = __JAVA_TO_TS_TYPE_MAP.get(simpleName);
        if (type.isClassOrInterfaceType())
        {
            ClassOrInterfaceType classType = type.asClassOrInterfaceType();
            if (classType.getTypeArguments().isPresent())
            {
                List<com.github.javaparser.ast.type.Type> typeArgs = classType.getTypeArguments().get();

                if (tsType.equals("Array") && !typeArgs.isEmpty())
                {
                    return _convertTypeToTS(typeArgs.get(0), cu, contextName, classesInfo, implementsOrExtends, ignoreExtends, cl) + "[]";
                }
                else if (tsType.equals("Set") || tsType.equals("Map"))
                {
                    String generics = typeArgs.stream()
                            .map(g -> _convertTypeToTS(g, cu, contextName, classesInfo, implementsOrExtends,ignoreExtends, cl))
                            .collect(Collectors.joining(", "));

                    return tsType + "<" + generics + ">";
                }
            }
        }

        if (tsType.equals("Array"))
        {
            // No type found
            return "any[]";
        }
        else if (tsType.equals("Set"))
        {
            // No type found
            return tsType + "<any>";
        }
        else if (tsType.equals("Map"))
        {
            // No type found
            return tsType + "<any,any>";
        }
        else
        {
            return tsType;
        }
    }
    
    /**
     * Loads a class by its dotted source-style name through cl, or through Class.forName when cl
     * is null, caching each answer per class loader under the name as given, failures included: a
     * cached null makes later lookups throw ClassNotFoundException at once without loading.
     */
    private static Class<?> _classForName(String name, ClassLoader cl) throws ClassNotFoundException
    {
        Map<String, Class<?>> clCache = __CLASS_CACHE.computeIfAbsent(cl, c -> new HashMap<>());
        if (clCache.containsKey(name))
        {
            Class<?> clz = clCache.get(name);
            if (clz == null)
            {
                throw new ClassNotFoundException(name);
            }
            
            return clz;
        }

        // Handle inner classes: each dot following a segment starting with an upper case is replaced by '$'
        // Ex: java.util.Map.Entry --> java.util.Map$Entry
        
        String forNameForFullName = name;
        // Works from the right, replacing the dot before a segment when the segment before that
        // dot starts upper case: a.B.C.D becomes a.B.C$D, then a.B$C$D, and the loop stops at the
        // lower-case a.
        while (true)
        {
            int dotLocation = forNameForFullName.lastIndexOf('.');
            if (dotLocation > 0)
            {
                String packageWithPotentialParentClass = forNameForFullName.substring(0, dotLocation);
                String[] packageWithPotentialParentClassElements = StringUtils.split(packageWithPotentialParentClass, ".");
                if (Character.isUpperCase(packageWithPotentialParentClassElements[packageWithPotentialParentClassElements.length - 1].charAt(0)))
                {
                    // Assume the potential package is in fact a parent class not a package
                    forNameForFullName = forNameForFullName.substring(0, dotLocation) + "$" + forNameForFullName.substring(dotLocation + 1);
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        try
        {
            Class<?> consideredClass = cl != null ? cl.loadClass(forNameForFullName) : Class.forName(forNameForFullName);
            clCache.put(name, consideredClass);
            return consideredClass;
        }
        catch (ClassNotFoundException | NoClassDefFoundError e)
        {
            // Catching NoClassDefFoundError as well makes a class whose dependencies cannot be
            // loaded count as not found, and the null entry stops further attempts.
            clCache.put(name, null);
            throw new ClassNotFoundException(name); // Use original name for the message and do not build a chain from other exception
        }
    }
    
    /**
     * Records the named class and its whole hierarchy as required when it loads; a name that does
     * not load, such as an unresolved type variable, adds nothing.
     */
    private static void _addRecursivelyRequiredInterfaces(ClassesInfo classesInfo, String fullName, ClassLoader cl)
    {
        try
        {
            Class<?> consideredClass = _classForName(fullName, cl);
            _addRecursivelyRequiredInterfaces(classesInfo, consideredClass);
        }
        catch (TypeNotPresentException | ClassNotFoundException e)
        {
            // Just forget the inexisted class
        }
    }

    /**
     * Walks superclasses and every interface recursively, adding each as a required interface or
     * class; shared supertypes are visited again on each path, and the set keeps one entry per
     * distinct record since records compare by their components.
     */
    private static void _addRecursivelyRequiredInterfaces(ClassesInfo classesInfo, Class<?> consideredClass)
    {
        if (consideredClass.isInterface())
        {
            classesInfo.addRequiredInterface(consideredClass);
        }
        else
        {
            classesInfo.addRequiredClass(consideredClass);
        }
        
        Class<?> superClass = consideredClass.getSuperclass();
        if (superClass != null)
        {
            _addRecursivelyRequiredInterfaces(classesInfo, superClass);
        }
        
        for (Class<?> itf : consideredClass.getInterfaces())
        {
            _addRecursivelyRequiredInterfaces(classesInfo, itf);
        }
    }

    /**
     * Returns the first candidate, in iteration order, that _classForName can load, or null; the
     * candidates' order therefore sets name-resolution priority.
     */
    private static String _testType(Collection<String> types, ClassLoader cl)
    {
        for (String type : types)
        {
            try
            {
                _classForName(type, cl);
                return type;
            }
            catch (TypeNotPresentException | ClassNotFoundException e)
            {
                // Just forget the inexisted class
            }
        }
        
        return null;
    }

    /**
     * Adds candidates for typeName as a member of currentClass, then of its interfaces (only when
     * currentClass is a class), its superclass chain and its enclosing class, nearest first.
     * getName keeps '$' for nested owners, so for context p.Outer$Inner the candidate
     * p.Outer$Inner.Type is later loaded as p.Outer$Inner$Type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void _addPossibleParents(Set<String> possibleFullNames, String typeName, Class currentClass)
    {
        // Starting with closest types
        possibleFullNames.add(currentClass.getName() + "." + typeName);

        if (!currentClass.isInterface())
        {
            for (Class parentInterface : currentClass.getInterfaces())
            {
                _addPossibleParents(possibleFullNames,  typeName,  parentInterface);
            }
        }
        
        Class<?> superClass = currentClass.getSuperclass();
        if (superClass != null)
        {
            _addPossibleParents(possibleFullNames,  typeName,  superClass);
        }
        
        Class<?> enclosingClass = currentClass.getEnclosingClass();
        if (enclosingClass != null)
        {
            _addPossibleParents(possibleFullNames,  typeName,  enclosingClass);
        }
    }

    /**
     * A dotted name is taken as qualified unless the segment before its last dot starts upper
     * case; then that prefix is resolved alone, so Map.Entry with import java.util.Map gives
     * java.util.Map.Entry. A simple name is tried as a member of the context class and its
     * supertypes and enclosing classes, in the file's package, through a matching single-type
     * import, through each wildcard import, and in java.lang; the first loadable candidate wins
     * with '$' turned into '.', else the name is returned unchanged.
     */
    private static String _resolveFullyQualifiedName(String typeName, CompilationUnit cu, String contextName, ClassLoader cl)
    {
        if (typeName.contains("."))
        {
            // Can it be an inner class?
            
            int dotLocation = typeName.lastIndexOf('.');
            if (dotLocation > 0)
            {
                String packageWithPotentialParentClass = typeName.substring(0, dotLocation);
                String[] packageWithPotentialParentClassElements = StringUtils.split(packageWithPotentialParentClass, ".");
                if (Character.isUpperCase(packageWithPotentialParentClassElements[packageWithPotentialParentClassElements.length - 1].charAt(0)))
                {
                    // Assume the potential package is in fact a parent class not a package
                    return _resolveFullyQualifiedName(typeName.substring(0, dotLocation), cu, contextName, cl) + "." + typeName.substring(dotLocation + 1);
                }
                else
                {
                    // Not an inner class
                    return typeName;
                }
            }
            else
            {
                // Not an inner class
                return typeName;
            }
        }
        
        if (cu == null)
        {
            return typeName;
        }
        
        // The LinkedHashSet keeps candidates in insertion order and drops repeats, so the order of
        // the steps below is the order tried.
        Set<String> possibleFullNames = new LinkedHashSet<>();

        // Context-class and same-package candidates are only added when the file declares a
        // package; otherwise only imports and java.lang are tried.
        if (cu.getPackageDeclaration().isPresent())
        {
            try
            {
                Class<?> consideredClass = _classForName(contextName, cl);
                _addPossibleParents(possibleFullNames, typeName, consideredClass);
            }
            catch (TypeNotPresentException | ClassNotFoundException e)
            {
                // Just forget it
            }

            // Current package of the file
            possibleFullNames.add(cu.getPackageDeclaration().get().getNameAsString() + "." + typeName);
        }

        // For the time being: type imports
        for (ImportDeclaration importDecl : cu.getImports())
        {
            // Explicit imports (e.g., import a.b.C)
            if (!importDecl.isAsterisk())
            {
                String importName = importDecl.getNameAsString();
                if (importName.endsWith("." + typeName))
                {
                    possibleFullNames.add(importName);
                    // Only the first single-type import ending in the name is used; the suffix
                    // includes the dot, so import a.FooBar does not match Bar.
                    break;
                }
            }
        }

        for (ImportDeclaration importDecl : cu.getImports())
        {
            // Wildcard imports (e.g., import a.b.*)
            if (importDecl.isAsterisk())
            {
                String packageName = importDecl.getNameAsString();
                possibleFullNames.add(packageName + "." + typeName);
            }
        }

        // Add java.lang as default
        possibleFullNames.add("java.lang." + typeName);

        String match = _testType(possibleFullNames, cl);
        if (match != null)
        {
            return match.replace('$', '.');
        }

        return typeName;
    }
    
    /**
     * Bookkeeping shared across files: types referenced by generated declarations are recorded as
     * required interfaces or classes, and types actually declared as existing. The required
     * getters filter out existing names when called, so a type written after being referenced
     * drops out of the missing set. addAll merges another instance's sets into this one.
     */
    public static class GeneralClassesInfo
    {
        /**
         * Holds what a placeholder interface needs; toString gives the declaration head using the
         * last name segment, so java.util.Map.Entry gives interface Entry<K,V>.
         */
        protected record RequiredInterface(String name, List<String> generics, List<String> parentInterfaces)
        {
            @Override
            public final String toString()
            {
                return "interface " + StringUtils.substringAfterLast(name, ".") + 
                        ( generics.size() > 0 ? generics.stream().collect(Collectors.joining(",", "<", ">")) : "")
                        +
                        (parentInterfaces.size() > 0 ? " extends " + parentInterfaces.stream().collect(Collectors.joining(", ")) : "");
            }
        };

        /**
         * toString gives class Name<generics> extends Parent implements I1, I2; for
         * java.util.ArrayList that reads class ArrayList<E> extends java.util.AbstractList<E>
         * implements java.util.List<E>, java.util.RandomAccess, java.lang.Cloneable,
         * java.io.Serializable.
         */
        protected record RequiredClass(String name, List<String> generics, String parentClass, List<String> parentInterfaces)
        {
            @Override
            public final String toString()
            {
                return "class " + 
                        StringUtils.substringAfterLast(name, ".") +
                        ( generics.size() > 0 ? generics.stream().collect(Collectors.joining(",", "<", ">")) : "")
                        +
                        (parentClass != null ? " extends " + parentClass : "")
                        +
                        (parentInterfaces.size() > 0 ? " implements " + parentInterfaces.stream().collect(Collectors.joining(", ")) : "");
            }
        };
        
        /**
         * Insertion-ordered sets of records; records compare by all components, so the same type
         * added twice with identical data is kept once.
         */
        protected Set<RequiredInterface> _requiredInterfaces;
        protected Set<RequiredClass> _requiredClasses;
        /**
         * Dotted qualified names of types already declared, matched against the names of required
         * entries.
         */
        protected Set<String> _existingClassesOrInterfaces;
        
        /**
         * Constructor
         */
        public GeneralClassesInfo()
        {
            _requiredInterfaces = new LinkedHashSet<>();
            _requiredClasses = new LinkedHashSet<>();
            _existingClassesOrInterfaces = new LinkedHashSet<>();
        }

        /**
         * Adopts the given sets as they are, so they become this instance's state.
         */
        protected GeneralClassesInfo(Set<RequiredInterface> requiredInterfaces, Set<RequiredClass> requiredClasses, Set<String> existingClassesOrInterfaces)
        {
            _requiredInterfaces = requiredInterfaces;
            _requiredClasses = requiredClasses;
            _existingClassesOrInterfaces = existingClassesOrInterfaces;
        }

        /**
         * Add all classes & interfaces from another classes info.
         * @param source the source to copy
         */
        public void addAll(GeneralClassesInfo source)
        {
            _requiredInterfaces.addAll(source._requiredInterfaces);
            _requiredClasses.addAll(source._requiredClasses);
            _existingClassesOrInterfaces.addAll(source._existingClassesOrInterfaces);
        }
        
        /**
         * Get the existing classes or interfaces
         * @return existingClassesOrInterfaces
         */
        public Set<String> getExistingClassesOrInterfaces()
        {
            return _existingClassesOrInterfaces;
        }

        /**
         * Add an interface
         * @param consideredClass the interface
         */
        public void addRequiredInterface(Class<?> consideredClass)
        {
            // The name has '$' turned into '.' to match the dotted names recorded as existing;
            // type parameters are kept by name only and each generic superinterface is rendered
            // through _toNameWithGenerics.
            _requiredInterfaces.add(new RequiredInterface(
                    consideredClass.getName().replace('$', '.'), 
                    Optional.ofNullable(consideredClass.getTypeParameters()).map(o -> Arrays.stream(o).map(TypeVariable::getName).collect(Collectors.toList())).orElse(List.of()),
                    Arrays.stream(consideredClass.getGenericInterfaces()).map(c -> _toNameWithGenerics(c)).collect(Collectors.toList())
               ));
        }

        /**
         * Renders a supertype for a placeholder clause: a plain class with its own type-variable
         * names, or a parameterized type with its actual arguments, where classes and variables
         * give their names and anything else its type name with each ? written as any. Map<String,
         * V> yields java.util.Map<java.lang.String,V>.
         */
        private static String _toNameWithGenerics(Type type)
        {
            if (type instanceof Class<?> itf)
            {
                StringBuilder sb = new StringBuilder(itf.getName().replace('$', '.'));
                TypeVariable<?>[] typeParams = itf.getTypeParameters();
                if (typeParams.length > 0)
                {
                    sb.append("<");
                    sb.append(Arrays.stream(typeParams).map(t -> t.getName().replace('$', '.')).collect(Collectors.joining(",")));
                    sb.append(">");
                }
                return sb.toString();
            }
            else if (type instanceof ParameterizedType paramType)
            {
                StringBuilder sb = new StringBuilder(((Class<?>) paramType.getRawType()).getName().replace('$', '.'));
                Type[] typeParams = paramType.getActualTypeArguments();
                if (typeParams.length > 0)
                {
                    sb.append("<");
                    sb.append(Arrays.stream(typeParams).map(t -> 
                            t instanceof Class<?> c 
                            ? c.getName().replace('$', '.') 
                            : t instanceof TypeVariable<?> tv 
                              ? tv.getName().replace('$', '.') 
                              : t.getTypeName().replaceAll("\\?", "any").replace('$', '.')).collect(Collectors.joining(",")));
                    sb.append(">");
                }
                return sb.toString();
            }
            else
            {
                return type.getTypeName();
            }
        }

        /**
         * Add a class
         * @param consideredClass the class
         */
        public void addRequiredClass(Class<?> consideredClass)
        {
            // getSuperclass is null for java.lang.Object and primitive types, which then get no
            // extends clause; getGenericSuperclass keeps the arguments a class passes to its
            // parent.
            _requiredClasses.add(new RequiredClass(
                    consideredClass.getName().replace('$', '.'), 
                    Optional.ofNullable(consideredClass.getTypeParameters()).map(o -> Arrays.stream(o).map(TypeVariable::getName).collect(Collectors.toList())).orElse(List.of()),
                    consideredClass.getSuperclass() != null ? _toNameWithGenerics(consideredClass.getGenericSuperclass()) : null,
                    Arrays.stream(consideredClass.getGenericInterfaces()).map(c -> _toNameWithGenerics(c)).collect(Collectors.toList())
               ));
        }

        /**
         * Add an existing classe or interface
         * @param existingClassOrInterface the existing class or interface
         */
        public void addExistingClasseOrInterface(String existingClassOrInterface)
        {
            _existingClassesOrInterfaces.add(existingClassOrInterface);
        }

        /**
         * Get the required interfaces
         * @return the required interfaces
         */
        public Set<RequiredInterface> getRequiredInterfaces()
        {
            // Filtering happens at call time, not when entries are added, so it does not matter
            // whether a type was declared before or after it was referenced.
            return _requiredInterfaces.stream()
                    .filter(ri -> !_existingClassesOrInterfaces.contains(ri.name))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * Get the required classes
         * @return the required classes
         */
        public Set<RequiredClass> getRequiredClasses()
        {
            return _requiredClasses.stream()
                    .filter(rc -> !_existingClassesOrInterfaces.contains(rc.name))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        
        /**
         * Test if a java class or interface is required
         * @param name the qualified name of the class
         * @return true if required
         */
        public boolean isRequired(String name)
        {
            // Unlike the getters, this checks the unfiltered sets, so a name stays required even
            // after it was recorded as existing.
            return 
                _requiredClasses.stream().anyMatch(rc -> rc.name.equals(name)) 
                        ||
                _requiredInterfaces.stream().anyMatch(ri -> ri.name.equals(name)); 
        }
    }
    
    /**
     * Adds the growing declaration text to the bookkeeping; append returns this so generation code
     * can chain calls.
     */
    public static class ClassesInfo extends GeneralClassesInfo
    {
        /**
         * Format marker written by toJSON; fromJSON rejects any map whose version is not exactly
         * equal.
         */
        final static String _VERSION_4_10_0 = "4.10.0";
        
        private StringBuilder _dts;

        /**
         * Constructor
         */
        public ClassesInfo()
        {
            _dts = new StringBuilder();
        }

        private ClassesInfo(String data, Set<RequiredInterface> requiredInterfaces, Set<RequiredClass> requiredClasses, Set<String> existingClassesOrInterfaces)
        {
            super(requiredInterfaces, requiredClasses, existingClassesOrInterfaces);
            _dts = new StringBuilder(data);
        }

        /**
         * Append data
         * @param data the data to append
         * @return this object
         */
        public ClassesInfo append(String data)
        {
            _dts.append(data);
            return this;
        }

        /**
         * Get the dts
         * @return the dts
         */
        public String getDTS()
        {
            return _dts.toString();
        }
        

        /**
         * Get a serializable object
         * @return the map
         */
        public Map<String, Object> toJSON()
        {
            // The required sets are stored already filtered against existing names, so a restored
            // instance holds only still-missing entries; fromJSON expects each entry back as a map
            // with keys name, generics, parentInterfaces and, for classes, parentClass.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("version", _VERSION_4_10_0);
            m.put("dts", _dts.toString());
            m.put("requiredInterfaces", getRequiredInterfaces());
            m.put("requiredClasses", getRequiredClasses());
            m.put("existingClassesOrInterfaces", _existingClassesOrInterfaces);
            
            return m;
        }
        
        /**
         * Get the information from a serializable object
         * @param json the map
         * @return the classes Info
         */
        @SuppressWarnings({"unchecked"})
        public static ClassesInfo fromJSON(Map<String, Object> json)
        {
            // Rejects a null map, a different version, or top-level values of the wrong kind with
            // IllegalArgumentException. The existing names are copied into a HashSet, so their
            // order is not kept.
            if (json == null)
            {
                throw new IllegalArgumentException("Empty json");
            }
            else if (!_VERSION_4_10_0.equals(json.get("version")))
            {
                throw new IllegalArgumentException("Unknwon json version [" + Objects.toString(json.get("version")) + "]");
            }
            else
            {
                Object dtsRaw = json.get("dts");
                Object requiredInterfacesRaw = json.get("requiredInterfaces");
                Object requiredClassesRaw = json.get("requiredClasses");
                Object existingClassesOrInterfacesRaw = json.get("existingClassesOrInterfaces");
                
                if (dtsRaw instanceof String dts 
                    && requiredInterfacesRaw instanceof Collection<?> requiredInterfacesJson
                    && requiredClassesRaw instanceof Collection<?> requiredClassesJson
                    && existingClassesOrInterfacesRaw instanceof Collection<?> existingClassesOrInterfaces
                )
                {
                    Set<RequiredInterface> requiredInterfaces = ((Stream<Map<String, Object>>) requiredInterfacesJson.stream())
                            .map(d -> new RequiredInterface(d.get("name").toString(), (List<String>) d.get("generics"), (List<String>) d.get("parentInterfaces")))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    Set<RequiredClass> requiredClasses = ((Stream<Map<String, Object>>) requiredClassesJson.stream())
                            .map(d -> new RequiredClass(d.get("name").toString(), (List<String>) d.get("generics"), (String) d.get("parentClass"), (List<String>) d.get("parentInterfaces")))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    
                    return new ClassesInfo(dts, requiredInterfaces, requiredClasses, (Set<String>) new HashSet<>(existingClassesOrInterfaces));
                    
                }
                else
                {
                    throw new IllegalArgumentException("Json data is unreadeable");
                }
            }
        }
    }
    
    /**
     * A name from the forbidden set gets Arg appended, so function becomes functionArg; other
     * names are returned unchanged.
     */
    private static String _escapeParamName(String paramName)
    {
        if (__PARAM_NAME_FORBIDDEN.contains(paramName))
        {
            return paramName + "Arg";
        }
            
        return paramName;
    }

    /**
     * Generate missing definitions (fake classes or interface for .dts with missing definitions)
     * @param globalClassesInfo the info
     * @return the definitions
     */
    public static String generateMissingDefinitions(GeneralClassesInfo globalClassesInfo)
    {
        StringBuffer sb = new StringBuffer();

        Set<GeneralClassesInfo.RequiredInterface> requiredInterfaces = globalClassesInfo.getRequiredInterfaces();
        if (requiredInterfaces.size() > 0)
        {
            requiredInterfaces.forEach(itf -> sb.append("declare namespace ").append(StringUtils.substringBeforeLast(itf.name, ".")).append("{").append(itf.toString()).append("{ /* unknown */  }}"));
        }
        Set<GeneralClassesInfo.RequiredClass> requiredClasses = globalClassesInfo.getRequiredClasses();
        if (requiredClasses.size() > 0)
        {
            requiredClasses.forEach(itf -> sb.append("declare namespace ").append(StringUtils.substringBeforeLast(itf.name, ".")).append("{").append(itf.toString()).append("{ /* unknown */  }}"));
        }
        
        return sb.toString();
    }

}
