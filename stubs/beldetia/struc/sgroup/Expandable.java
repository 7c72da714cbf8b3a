package beldetia.struc.sgroup;

/**
 * Stand-in for the editor's marker of sgroups that can be expanded and contracted.
 */
public interface Expandable {
}
