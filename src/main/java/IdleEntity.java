/**
 * Game object with no behaviour of its own: each dispatch only runs tryUpdate and returns false,
 * and it has no frame table and cannot be hit.
 */
public final class IdleEntity extends GameObject {
    @Override // GameObject
    public final void updateLogic() {
    }

    @Override // GameObject
    public final boolean dispatchState() {
        tryUpdate();
        return false;
    }

    @Override // GameObject
    public final void onStateChanged() {
    }

    @Override // GameObject
    public final byte[][] getFrameTable() {
        return null;
    }

    @Override // GameObject
    public final boolean canBeHit() {
        return false;
    }
}
