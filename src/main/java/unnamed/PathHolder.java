/*
 * Holds a named path as an array of nodes. New node data is written into the existing nodes when
 * the structures match; otherwise the array is replaced by a deep copy.
 */
package unnamed;

public abstract class PathHolder extends TouchConsumer {
    public String pathName;
    public PathNode[] pathData = null;

    public int fillType = 0;

    public PathHolder() {

    }
    /**
     * Deep-copies the nodes so that the new holder and the source never share node objects.
     */
    public PathHolder(PathHolder copy) {
        this.pathName = copy.pathName;
        this.pathData = AppInfoStore.deepCopyNodes(copy.pathData);
    }

    public PathNode[] getPathData() {
        return pathData;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathData(PathNode[] nodes) {
        // When canMorph accepts the pair, the existing node objects are kept, so any references to
        // them see the new commands and params.
        if (AppInfoStore.canMorph(pathData, nodes)) {
            // Same structure: copy the new values into the existing nodes in place
            PathNode[] originalArray = pathData;
            for (int i = 0; i < nodes.length; i++) {
                originalArray[i].command = nodes[i].command;
                for (int j = 0; j < nodes[i].params.length; j++) {
                    originalArray[i].params[j] = nodes[i].params[j];
                }
            }
        } else {
            pathData = AppInfoStore.deepCopyNodes(nodes);
        }
    }
}
