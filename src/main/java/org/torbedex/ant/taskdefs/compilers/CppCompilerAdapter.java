package org.torbedex.ant.taskdefs.compilers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;
import org.apache.tools.ant.types.Commandline;
import org.torbedex.ant.taskdefs.Cpp;

/**
 * Task for executing the C/C++ preprocessor.
 * 
 */
public class CppCompilerAdapter extends DefaultCompilerAdapter {

    /** C/C++ preprocessor */
    protected Cpp attributes;

    /** Preprocessor executable */
    private String executable;

    /** Preprocessor execution arguments */
    private String arguments;

    /** File list in the destination directory. */
    private File[] destFileList;

    /**
     * Method to initialize the task.
     *
     * @param attributes the cpp task instance to use
     */
    public void setCpp(Cpp attributes) {
        // Must be called before execute, which reads every field set here.
        this.attributes = attributes;
        src = attributes.getSrcdir();
        destDir = attributes.getDestdir();
        compileList = attributes.getFileList();
        project = attributes.getProject();
        location = attributes.getLocation();

        executable = attributes.getExecutable();
        arguments = attributes.getArguments();
    }

    /**
     * Executes a preprocessor task. This method will run each file through the
     * preprocessor and write the results to the equivalent location in the
     * destination directory.
     *
     * @return true if the execution of the task returned normally
     * @throws BuildException if the preprocessor could not be executed successfully.
     */
    @Override
    public boolean execute() throws BuildException {
        attributes.log("Using preprocessor: " + executable, Project.MSG_VERBOSE);
        boolean result = true;

        setupDestFileList();
        setupDestDirs();

        for (int i = 0; i < compileList.length; i++) {
            Execute e = new Execute();

            // A fresh command line per file keeps the previous file's input and output paths from
            // piling up.
            Commandline cmd = setupCppCommand();
            cmd.createArgument().setValue(compileList[i].getPath());
            // destFileList is built in the same order as compileList, so index i pairs each input
            // with its output.
            cmd.createArgument().setValue(destFileList[i].getPath());
            e.setCommandline(cmd.getCommandline());

            try {
                result &= (e.execute() == 0);
            } catch (IOException ex) {
                throw new BuildException("execution of preprocessor failed: " + ex);
            }
        }

        return result;
    }

    /**
     * Constructs the command to execute the preprocessor including the
     * arguments.
     * 
     * @return The command line to use
     */
    protected Commandline setupCppCommand() {
        Commandline cmd = new Commandline();
        cmd.setExecutable(executable);

        if (arguments != null) {
            cmd.createArgument().setLine(arguments);
        }
        return cmd;
    }

    /**
     * Sets up an array of destination files.
     * 
     * @throws BuildException unable to set destination file location
     */
    protected void setupDestFileList() throws BuildException {
        List<File> fileList = new ArrayList<File>();
        int i = 0, j = 0;
        for (; i < compileList.length; i++) {
            String filename = compileList[i].getPath();
            String[] sources = src.list();
            j = 0;
            while (j < sources.length && !filename.startsWith(sources[j] + File.separator)) {
                j++;
            }

            if (j < sources.length) {
                filename = destDir.getPath() + filename.substring(sources[j].length());
                fileList.add(new File(filename));
            } else {
                // Every file must lie under some source directory; otherwise the whole run stops
                // before any file is preprocessed.
                throw new BuildException("unable to set destination file location");
            }
        }
        destFileList = new File[fileList.size()];
        fileList.toArray(destFileList);
    }

    /**
     * Prepare target directories.
     */
    protected void setupDestDirs() {
        int i = 0;
        for (; i < destFileList.length; i++) {
            File dir = destFileList[i].getParentFile();
            dir.mkdirs();
        }
    }
}
