package com.atlassian.marketplace.client.impl.representations;

/**
 * The server's answer to an uploaded artifact: the id it is stored under.
 */
public final class ArtifactSubmissionRepresentation
{
    private FileInfo fileInfo;

    private ArtifactSubmissionRepresentation()
    {
    }

    public ArtifactSubmissionRepresentation(FileInfo fileInfo)
    {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() { return fileInfo; }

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
