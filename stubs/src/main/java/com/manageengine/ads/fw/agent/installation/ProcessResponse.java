// Stand-in for the maker's product framework (ProcessResponse): no registry serves it.
package com.manageengine.ads.fw.agent.installation;

/** The exit status and the standard output and error text of a finished command. */
public class ProcessResponse {
    private final int processStatus;
    private final String outputstream;
    private final String errorstream;

    public ProcessResponse(int processStatus, String outputstream, String errorstream) {
        this.processStatus = processStatus;
        this.outputstream = outputstream == null ? "" : outputstream;
        this.errorstream = errorstream == null ? "" : errorstream;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    /** The output followed by the error text; callers search it for the command's messages. */
    @Override
    public String toString() {
        return errorstream.isEmpty() ? outputstream : outputstream + errorstream;
    }
}
