package beldetia.struc;

/**
 * Stand-in for the editor's graph node: the node type that {@link CEdge} joins.
 * MolAtom is one.
 */
public class CNode {
}
