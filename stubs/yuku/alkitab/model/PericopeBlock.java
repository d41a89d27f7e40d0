// Stand-in for yuku.alkitab's pericope block (only used as a type here).
package yuku.alkitab.model;

public class PericopeBlock {
}
