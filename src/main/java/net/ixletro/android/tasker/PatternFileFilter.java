package net.ixletro.android.tasker;

import java.io.File;
import java.io.FilenameFilter;

final class PatternFileFilter
    implements FilenameFilter
{
    final ExecuteService service;
    final boolean recursive;
    final String pattern;

    PatternFileFilter(ExecuteService executeservice, boolean recursive, String pattern)
    {
        super();
        service = executeservice;
        this.recursive = recursive;
        this.pattern = pattern;
    }

    @Override
    public final boolean accept(File dir, String name)
    {
        // Names starting with "." are rejected unless the search is recursive. Remaining names
        // must match the pattern through Wildcards.matches.
        return (recursive || !name.startsWith(".")) && Wildcards.matches(pattern, name);
    }
}
