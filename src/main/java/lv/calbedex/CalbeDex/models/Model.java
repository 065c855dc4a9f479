/*
 * Base for data models that expose an integer id and define equality.
 */
package lv.calbedex.CalbeDex.models;

abstract public class Model {
    abstract public int getId();
    abstract public boolean equals(Object o);
}
