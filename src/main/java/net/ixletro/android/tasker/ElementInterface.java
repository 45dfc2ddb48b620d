/*
 * One method that turns the object into an AttributeBundle, with flags choosing what is written.
 */
package net.ixletro.android.tasker;

/**
 * Anything stored as a bundle: entities, elements and filters.
 */
public interface ElementInterface
{
    AttributeBundle serialize(int flags);
}
