import java.nio.file.Path;

import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo;
import org.daltalia.plugins.core.ui.script.JavaSource2ClassesInfo.ClassesInfo;

public class GenerateDeclarations
{
    public static void main(String[] args)
    {
        ClassesInfo classesInfo = new ClassesInfo();
        var errors = JavaSource2ClassesInfo.processJavaSourceDirectory(classesInfo, Path.of(args[0]), GenerateDeclarations.class.getClassLoader());
        System.out.println(classesInfo.getDTS() + "\n" + JavaSource2ClassesInfo.generateMissingDefinitions(classesInfo));
        errors.forEach(System.err::println);
    }
}
