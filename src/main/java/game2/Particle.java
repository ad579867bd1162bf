package game2;

/**
 * One particle of a ParticleEmitter's pool. It keeps only its spawn state and its age; the
 * emitter's draw works out its position from them.
 */
public final class Particle {
    boolean active;
    Animation2 sprite;
    int x, y;
    int lifetime, age;
    int gravityX, gravityY;
    int speedMin, speedMax, speed;
    int acceleration;
    int cosScale, sinScale;

    /**
     * The emitter never resets the age when it spawns, so a particle that becomes active starts
     * again from age 0.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (active) {
            age = 0;
        }
    }
}
