package net.ixletro.android.tasker;

import java.io.File;
import java.io.FilenameFilter;

final class PatternFileFilter
    implements FilenameFilter
{
    final ExecuteService service;
    final boolean showHidden;
    final String pattern;

    PatternFileFilter(ExecuteService executeservice, boolean showHidden, String pattern)
    {
        super();
        service = executeservice;
        this.showHidden = showHidden;
        this.pattern = pattern;
    }

    @Override
    public final boolean accept(File dir, String name)
    {
        // Names starting with "." are rejected unless hidden files are shown. Remaining names
        // must match the pattern through Wildcards.matches.
        return (showHidden || !name.startsWith(".")) && Wildcards.matches(pattern, name);
    }
}
