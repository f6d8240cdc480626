package org.daltalia.plugins.core.ui.script;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ClassesInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaSource2ClassesInfoTest
{
    @Test
    void declarationsOfASourceFolder(@TempDir Path dir) throws Exception
    {
        for (String source : List.of("interface Shape { int SIDES = 4; }", "enum Color { RED }", "record Point(int x) {}", "class Box<T> { public java.io.File get(T t) { return null; } }", "class Broken {"))
        {
            Files.writeString(dir.resolve(source.split("[ <(]")[1] + ".java"), "package a; public " + source);
        }
        ClassesInfo classesInfo = new ClassesInfo();
        assertEquals(1, JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, dir, null).size());
        String dts = classesInfo.getDTS() + JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo);
        for (String declaration : List.of("namespace a.Shape{const SIDES:number;}", "enum Color{RED,}", "class Point{x():number;constructor(x: number);}",
            "class Box<T> extends java.lang.Object{get(t:T):java.io.File;}", "declare namespace java.io{class File "))
        {
            assertTrue(dts.contains(declaration), dts);
        }
        assertThrows(IllegalArgumentException.class, () -> ClassesInfo.fromJSON(Map.of("version", "1.0.0")));
    }
}
