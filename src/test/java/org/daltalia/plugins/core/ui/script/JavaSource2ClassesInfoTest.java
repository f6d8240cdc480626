package org.daltalia.plugins.core.ui.script;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ClassesInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JavaSource2ClassesInfoTest
{
    public interface K { int X = 1; default Map<String, List<String>> groups() { return null; } default int[][] grid() { return null; } }

    public static class Impl<T> implements K { public static class Y {} public java.io.File file(T t) { return null; } public Y get(Y y) { return y; } }

    public enum Color { RED }

    public record Point(int x) {}

    @Test
    void declarationsOfASourceFolder(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("Broken.java"), "class Broken {");
        ClassesInfo classesInfo = new ClassesInfo();
        assertEquals(1, JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, dir, null).size());
        JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, Path.of("src/test/java/org/daltalia/plugins/core/ui/script"), getClass().getClassLoader());
        String dts = classesInfo.getDTS() + JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo);
        for (String declaration : List.of("K{const X:number;}", "enum Color{RED,}", "class Point{x():number;constructor(x: number);}", "Impl<T> extends",
            "file(t:T):java.io.File;", "java.io{class File ", "static readonly X:number;", "):" + Impl.Y.class.getCanonicalName() + ";",
            "grid():number[][];groups():Map<string,string[]>;}"))
        {
            assertTrue(dts.contains(declaration), dts);
        }
        assertThrows(IllegalArgumentException.class, () -> ClassesInfo.fromJSON(Map.of("version", "1.0.0")));
    }
}
