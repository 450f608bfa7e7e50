package soot.HjToJimple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import polyglot.ast.Node;
import polyglot.frontend.ExtensionInfo;
import polyglot.frontend.FileSource;
import polyglot.frontend.Job;
import polyglot.frontend.Source;
import polyglot.main.Options;
import polyglot.types.ParsedClassType;
import polyglot.types.SemanticException;

import soot.CompilationDeathException;
import soot.G;

/*
 * This is the main HjToJimple class for compiling Hj files into Jimple
 */

public class HjToJimple
{

  /** Performs any necessary initialization for the Polyglot Front End. */
  public ExtensionInfo initExtInfo(String fileName, List<String> sourceLocations)
  {
    // The path gets every entry of sourceLocations in order, then the directory holding fileName
    // last.
    ExtensionInfo extInfo = new soot.HjToJimple.jj.ExtensionInfo();
    Options options = extInfo.getOptions();
    options.assertions = true;
    options.source_path = new LinkedList<File>();

    Iterator<String> it = sourceLocations.iterator();
    while(it.hasNext()){
      String next = it.next();
      options.source_path.add(new File(next));
    }
    // Files the front end finds on the source path are looked up with the java extension.
    options.source_ext = new String[] { "java" };
    options.serialize_type_info = false;
    // The front end reads the Java library from class files; the boot path must end with a separator.
    options.bootclasspath = jdkClasses() + File.pathSeparator;

    options.source_path.add(new File(fileName).getAbsoluteFile().getParentFile());
    // Sets the global Polyglot options, replacing any options set earlier, so front-end code that
    // reads Options.global sees these settings.
    Options.global = options;

    return extInfo;
  }

  /** The Java library's class files for the front end: the JDK's lib/rt.jar, or on a JDK without one
   *  the release 8 signatures of lib/ct.sym, written once as class files into a jar in the temp folder. */
  static String jdkClasses()
  {
    File home = new File(System.getProperty("java.home"));
    File rt = new File(home, "lib/rt.jar");
    File jar = new File(System.getProperty("java.io.tmpdir"), "hj-jdk8-classes.jar");
    if (rt.exists()) return rt.getPath();
    if (jar.exists()) return jar.getPath();
    try {
      File tmp = File.createTempFile("hj-jdk8-classes", ".jar", jar.getParentFile());
      try (ZipFile ct = new ZipFile(new File(home, "lib/ct.sym"));
           ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
        for (Enumeration<? extends ZipEntry> e = ct.entries(); e.hasMoreElements();) {
          // Entries are <releases>/<module>/<package path>/<Name>.sig; 8 in <releases> marks release 8.
          ZipEntry entry = e.nextElement();
          String[] parts = entry.getName().split("/", 3);
          if (parts.length == 3 && parts[0].contains("8") && parts[2].endsWith(".sig")) {
            out.putNextEntry(new ZipEntry(parts[2].substring(0, parts[2].length() - 4) + ".class"));
            ct.getInputStream(entry).transferTo(out);
          }
        }
      }
      Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.ATOMIC_MOVE);
      return jar.getPath();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String changeFileName(String fileName)
  {
    // Drops the last four characters and appends "hj", so "Foo.java" becomes "Foo.hj".
    return fileName.substring(0, fileName.length() - 4) + "hj";
  }

  /** Compiles the given Hj source file name. */
  public Node compile(polyglot.frontend.Compiler compiler, String fileName, ExtensionInfo extInfo)
  {

      compiler.sourceExtension().sourceLoader();

      try{

          boolean result;


          Job job = null;

          List sources = new ArrayList(1);
          sources.add(fileName);
          // A false result means the front end reported errors, which ends this compilation with
          // COMPILATION_ABORTED.
          result = compiler.compile(sources);
          if (!result) {
              throw new soot.CompilationDeathException(soot.CompilationDeathException.COMPILATION_ABORTED, "Polyglot Front-End error");
            }


          soot.HjToJimple.jj.ExtensionInfo ext = (soot.HjToJimple.jj.ExtensionInfo) compiler.sourceExtension();


          // The job for fileName, whose AST was kept when it completed.
          job = ext.sourceJobMap().get(new FileSource(new File(fileName)));

          if(job != null){
              if(soot.options.Options.v().verbose())
                G.v().out.println("Jobs: " + job.ast());
              return job.ast();
            }
          else
            return null;

        }
      catch(java.io.IOException e){
          // An IOException gives null, the same result as having no job.
          return null;
        }
  }

  /** Load's a TypeSystem-ified Polyglot Node for a class.
   *  Returns null if no completed job exists for it.
   */
  public Node loadASTFromCompletedJobs(polyglot.frontend.Compiler compiler, String cl) {
    // Finds the source the class was parsed from (the source loader only hands out sources not yet
    // loaded), then the AST of the job that already completed for that source.
    soot.HjToJimple.jj.ExtensionInfo ext = (soot.HjToJimple.jj.ExtensionInfo)compiler.sourceExtension();
    Source s;
    try {
      s = ((ParsedClassType) ext.typeSystem().parsedResolver().find(cl)).fromSource();
    } catch (SemanticException e) {
      return null;
    }
    Job j = ext.sourceJobMap() == null ? null : ext.sourceJobMap().get(s);
    if (j == null) {
      return null;
    }
    return j.ast();
  }
}
