package hr.fer.rasip.gsnadmin;

import gsn.beans.DataField;

/** What an uploaded wrapper extends in place of AbstractWrapper, so that it compiles and loads here and its output format can be read. */
public abstract class DummyAbstractWrapper 
{
    public abstract DataField[] getOutputFormat();

    public abstract String getWrapperName();
}
