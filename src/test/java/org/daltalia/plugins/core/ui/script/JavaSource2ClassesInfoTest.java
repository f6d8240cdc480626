/*
 * Compiles a few small Java sources once, then processes one source folder at a time and checks
 * the TypeScript declarations, the stubs of referenced but undeclared types, the JSON round trip
 * and the reported errors. Every processing call reads the shared temporary sources and loads
 * their compiled classes through the shared class loader, so the two must match, except for one
 * file written only after compiling.
 */
package org.daltalia.plugins.core.ui.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.commons.lang3.StringUtils;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ClassesInfo;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ErrorMsg;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.GeneralClassesInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

class JavaSource2ClassesInfoTest
{
    @TempDir
    static Path __dir;

    /**
     * Loads the compiled classes from the classes folder and delegates to the test's own loader
     * for platform and library types; it is passed to every processing call.
     */
    static ClassLoader __cl;

    @BeforeAll
    static void writeAndCompileSources() throws Exception
    {
        _write("demo/Shape.java", "package demo; public interface Shape { int SIDES = 4; double area(); }");
        _write("demo/Box.java", """
                package demo;
                import java.util.List;
                public class Box<T extends Comparable<T>> implements Shape {
                    public Box(T value) {}
                    public T get() { return null; }
                    public List<String> names() { return null; }
                    public double area() { return 0; }
                    public java.io.File file() { return null; }
                }""");
        _write("demo/Color.java", "package demo; public enum Color { RED, GREEN }");
        _write("demo/Point.java", "package demo; public record Point(int x, int y) {}");
        _write("demo2/Multi.java", """
                package demo2;
                import java.util.List;
                import java.util.Map;
                public interface Multi {
                    default Map<String, List<String>> groups() { return null; }
                    default int[][] grid() { return null; }
                    default Object[] all() { return null; }
                    default demo.Point origin() { return null; }
                }""");
        _write("demo2/MultiImpl.java", "package demo2; public class MultiImpl implements Multi { public String name() { return \"\"; } }");
        _write("demo2/Outer.java", """
                package demo2;
                import java.util.Comparator;
                import java.util.List;
                public class Outer {
                    public interface K { int X = 1; }
                    public interface J extends K {}
                    public static class Impl implements K {}
                    public static class Inner { public static class X {} public X get(X x) { return x; } }
                    public static class ByInners implements Comparator<List<Inner>> { public int compare(List<Inner> a, List<Inner> b) { return 0; } }
                    public abstract static class Base { public static Base create() { return null; } }
                    public abstract static class Sub extends Base {}
                }""");
        // A raw self-bound type and a raw Enum return, whose expected rendering nests one level
        // and ends in any.
        _write("raw/Node.java", "package raw; public class Node<N extends Node> { public Node parent() { return null; } public Enum kind() { return null; } }");

        Path classes = Files.createDirectories(__dir.resolve("classes"));
        List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
        try (Stream<Path> files = Files.walk(__dir.resolve("src")))
        {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
        }
        // The system compiler exists only on a JDK; a result of 0 means every source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        __cl = new URLClassLoader(new URL[] {classes.toUri().toURL()}, JavaSource2ClassesInfoTest.class.getClassLoader());

        // Written after compiling so the compiler never sees it; processing the demo folder must
        // then report its parse error.
        _write("demo/Broken.java", "package demo; public class Broken { void oops( }");
    }

    private static void _write(String path, String content) throws Exception
    {
        Path file = __dir.resolve("src").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static ClassesInfo _process(String folder, List<ErrorMsg> errors)
    {
        ClassesInfo classesInfo = new ClassesInfo();
        errors.addAll(JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, __dir.resolve("src").resolve(folder), __cl));
        return classesInfo;
    }

    @Test
    void declaresTheSourcesAndReportsTheFileThatDoesNotParse()
    {
        List<ErrorMsg> errors = new ArrayList<>();
        String dts = _process("demo", errors).getDTS();

        // The interface constant goes to a separate namespace of the same name as a const, leaving
        // only the method in the interface body.
        assertTrue(dts.contains("interface Shape{area():number;}}declare namespace demo.Shape{const SIDES:number;}"), dts);
        assertTrue(dts.contains("class Box<T extends java.lang.Comparable<T>> extends java.lang.Object implements demo.Shape{"), dts);
        // Box repeats the inherited constant as static readonly; int and double map to number,
        // List<String> to string[], and a type without a mapping such as File keeps its qualified
        // name.
        assertTrue(dts.contains("static readonly SIDES:number;constructor(value:T);get():T;names():string[];area():number;file():java.io.File;"), dts);
        assertTrue(dts.contains("enum Color{RED,GREEN,}"), dts);
        // Record components appear both as accessors and as constructor parameters; constructor
        // parameters carry a space after the colon, method ones do not.
        assertTrue(dts.contains("class Point{x():number;y():number;constructor(x: number,y: number);}"), dts);
        assertFalse(dts.contains("Broken"), dts);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).message().contains("Broken.java"));
    }

    @Test
    void missingDefinitionsNameTheRequiredTypesNotGenerated()
    {
        ClassesInfo demo2 = _process("demo2", new ArrayList<>());
        // Point is used by Multi.origin but declared only in the demo folder, so the demo2 result
        // alone lists it as an unknown stub extending java.lang.Record.
        String missingBeforeMerge = JavaSource2ClassesInfo.generateMissingDefinitions(demo2);
        assertTrue(missingBeforeMerge.contains("declare namespace demo{class Point extends java.lang.Record{ /* unknown */  }}"), missingBeforeMerge);

        GeneralClassesInfo global = new GeneralClassesInfo();
        global.addAll(demo2);
        // Merging both folders declares Point, so it drops out of the missing list while platform
        // types such as File and Object stay.
        global.addAll(_process("demo", new ArrayList<>()));

        String missing = JavaSource2ClassesInfo.generateMissingDefinitions(global);
        // A stub carries the type's real superclass and interfaces, with their type arguments,
        // around an unknown body.
        assertTrue(missing.contains("declare namespace java.io{class File extends java.lang.Object implements java.io.Serializable, java.lang.Comparable<java.io.File>{ /* unknown */  }}"), missing);
        assertTrue(missing.contains("declare namespace java.lang{class Object{ /* unknown */  }}"), missing);
        assertFalse(missing.contains("Point"), missing);
    }

    @Test
    @SuppressWarnings("unchecked")
    void jsonRoundTripKeepsTheDeclarationsAndTheMissingDefinitions() throws Exception
    {
        ClassesInfo classesInfo = _process("demo", new ArrayList<>());
        ObjectMapper mapper = new ObjectMapper();

        // The JSON map goes through Jackson to a string and back, so fromJSON receives only
        // generic maps, lists and scalars.
        ClassesInfo read = ClassesInfo.fromJSON(mapper.readValue(mapper.writeValueAsString(classesInfo.toJSON()), Map.class));

        assertEquals(classesInfo.getDTS(), read.getDTS());
        assertEquals(JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo), JavaSource2ClassesInfo.generateMissingDefinitions(read));
        assertEquals(classesInfo.getExistingClassesOrInterfaces(), read.getExistingClassesOrInterfaces());
    }

    @Test
    void rawTypesWithSelfReferencingBounds()
    {
        List<ErrorMsg> errors = new ArrayList<>();
        String dts = _process("raw", errors).getDTS();

        // A raw reference is filled from its own bound one level deep and closed with any, and no
        // error is reported.
        assertTrue(dts.contains("parent():raw.Node<raw.Node<any>>;kind():java.lang.Enum<java.lang.Enum<any>>;"), dts);
        assertEquals(List.of(), errors);
    }

    @Test
    void unknownJsonVersionIsRefused()
    {
        Map<String, Object> json = new HashMap<>(new ClassesInfo().toJSON());
        // A version other than the one toJSON writes is expected to be refused with
        // IllegalArgumentException.
        json.put("version", "1.0.0");
        assertThrows(IllegalArgumentException.class, () -> ClassesInfo.fromJSON(json));
    }

    @Nested
    class TypeScriptOfInheritedAndNestedTypes
    {
        /**
         * JUnit makes a new instance for each test by default, so each nested test processes demo2
         * afresh.
         */
        final String _dts = _process("demo2", new ArrayList<>()).getDTS();

        /**
         * The body of MultiImpl's declaration, up to its first closing }}.
         */
        final String _multiImpl = StringUtils.substringBetween(_dts, "class MultiImpl extends java.lang.Object implements demo2.Multi{", "}}");

        @Test
        void nestedGenericReturnOfDefaultMethod()
        {
            // MultiImpl declares only name(), so this checks that its interface's default methods
            // are listed in it too, with Map kept and List<String> written as string[].
            assertTrue(_multiImpl.contains("groups():Map<string,string[]>;"), _dts);
        }

        @Test
        void arraysOfDefaultMethods()
        {
            assertTrue(_multiImpl.contains("grid():number[][];"), _dts);
            assertTrue(_multiImpl.contains("all():any[];"), _dts);
        }

        @Test
        void constantsOfNestedParentInterface()
        {
            // Constants reached through a parent interface carry a comment naming the declaring
            // interface by its binary name; the expected newlines become the platform separator
            // the output uses.
            assertTrue(_dts.contains("declare namespace demo2.Outer.J{\n/** Inherited from demo2.Outer$K */\nconst X:number;}".replace("\n", System.lineSeparator())), _dts);
            assertTrue(_dts.contains("class Impl extends java.lang.Object implements demo2.Outer.K{\n/** Inherited from demo2.Outer$K */\nstatic readonly X:number;}".replace("\n", System.lineSeparator())), _dts);
        }

        @Test
        void returnTypeOfNestedClassMethod()
        {
            // Nested types are written with dots, in parameter and return types alike.
            assertTrue(_dts.contains("get(x:demo2.Outer.Inner.X):demo2.Outer.Inner.X;"), _dts);
        }

        @Test
        void realTypeArgumentOfRepeatedMethods()
        {
            // reversed() comes from Comparator itself; its type argument must be ByInners's actual
            // List<Inner>, rendered as an array.
            assertTrue(_dts.contains("reversed():java.util.Comparator<demo2.Outer.Inner[]>;"), _dts);
        }

        @Test
        void staticMethodOfAbstractClassIsNotAbstract()
        {
            // A static method of an abstract class is written without abstract and is repeated in
            // the subclass.
            assertTrue(_dts.contains("abstract class Base extends java.lang.Object{static create():demo2.Outer.Base;}"), _dts);
            assertTrue(_dts.contains("abstract class Sub extends demo2.Outer.Base{static create():demo2.Outer.Base;}"), _dts);
        }
    }
}
