package net.ixletro.android.tasker;

import java.io.File;
import java.io.FilenameFilter;

final class PatternFileFilter
    implements FilenameFilter
{
    final ExecuteService service;
    final boolean recursive;
    final String pattern;

    PatternFileFilter(ExecuteService executeservice, boolean flag, String s)
    {
        super();
        service = executeservice;
        recursive = flag;
        pattern = s;
    }

    @Override
    public final boolean accept(File file, String s)
    {
        // Names starting with "." are rejected unless the search is recursive. Remaining names
        // must match the pattern through Wildcards.matches.
        return (recursive || !s.startsWith(".")) && Wildcards.matches(pattern, s);
    }
}
