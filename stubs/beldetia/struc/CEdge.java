package beldetia.struc;

/**
 * Stand-in for the editor's graph edge: joins two nodes.
 */
public class CEdge {
    CNode node1;
    CNode node2;

    public CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }
}
