import java.nio.file.Path;

import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo;

public class GenerateDeclarations
{
    public static void main(String[] args)
    {
        var classesInfo = new JavaSource2ClassesInfo.ClassesInfo();
        var errors = JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, Path.of(args[0]), GenerateDeclarations.class.getClassLoader());
        System.out.println(classesInfo.getDTS() + "\n" + JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo) + "\n" + errors);
    }
}
