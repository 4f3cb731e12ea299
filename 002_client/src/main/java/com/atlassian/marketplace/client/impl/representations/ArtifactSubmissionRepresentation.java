package com.atlassian.marketplace.client.impl.representations;

/**
 * The server's answer to an uploaded artifact: the id it is stored under.
 */
public final class ArtifactSubmissionRepresentation
{
    private FileInfo file;

    private ArtifactSubmissionRepresentation()
    {
    }

    public ArtifactSubmissionRepresentation(FileInfo file)
    {
        this.file = file;
    }

    public FileInfo getFileInfo() { return file; }

    public static final class FileInfo
    {
        private long id;

        private FileInfo()
        {
        }

        public FileInfo(long id)
        {
            this.id = id;
        }

        public long getId() { return id; }
    }
}
