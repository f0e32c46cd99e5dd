package app.face;

// Links a tracked face ID to its recognition cluster; -1 while unassigned
public class TrashEntry  {
    /**
     * Matched against MTFaceFeature.ID to spot faces already seen.
     */
    public int faceId;
    public int clusterId;
}
