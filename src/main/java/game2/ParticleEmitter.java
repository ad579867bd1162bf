/*
 * Runs a fixed pool of particles that update and draw share. update takes absolute time; time 0
 * resets. It ages the active particles, retires expired ones, and spawns new ones within duration,
 * either filling every free slot or one per spawnInterval. draw computes each active particle's
 * position from its age alone (speed, acceleration capped at a speed limit, gravity) and seeks its
 * sprite to match. setParticleCount must run before update or draw, since it builds the pool.
 */
package game2;

public final class ParticleEmitter {
    int originX;
    int originY;
    int spreadX;
    int spreadY;
    int gravityX, gravityY;
    private int particleCount;
    /**
     * Time passed to the previous update call.
     */
    int elapsed;
    private int nextIndex;
    Particle[] particles;
    Animation2[] sprites;
    int spawnCount;
    int duration;
    int spawnInterval;
    /**
     * Elapsed time at the last interval spawn.
     */
    int lastSpawn;
    boolean spawnAtOffset;
    boolean useSpriteDuration;
    boolean forwardOrder = true;
    boolean randomSprite = true;
    boolean randomAngle = true;
    int minSpeedLimit, maxSpeedLimit;
    int minSpeed, maxSpeed;
    int minAcceleration, maxAcceleration;
    int angleMin, angleMax;
    int sweepStep;
    /**
     * Integer.MIN_VALUE means the sweep has not started.
     */
    private int sweepAngle = Integer.MIN_VALUE;
    int minLife, maxLife;

    public ParticleEmitter() {
    }

    public ParticleEmitter(int originX, int originY, int spreadX, int spreadY) {
        this.originX = originX;
        this.originY = originY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
    }

    private void reset() {
        // Deactivates every particle and restarts round-robin sprite choice, the angle sweep and
        // elapsed time.
        for (int i = particleCount; --i >= 0; ) {
            particles[i].setActive(false);
        }
        nextIndex = 0;
        sweepAngle = Integer.MIN_VALUE;
        elapsed = 0;
    }

    private void spawnParticle(int offsetX, int offsetY) {
        Particle particle = null;

        // Takes the first inactive particle, scanning from the front or from the back; with no
        // free particle, nothing spawns.
        if (forwardOrder) {
            for (int i = 0; i < particleCount; i++) {
                if (!particles[i].active) {
                    particle = particles[i];
                    break;
                }
            }
        } else {
            for (int i = particleCount; --i >= 0; ) {
                if (!particles[i].active) {
                    particle = particles[i];
                    break;
                }
            }
        }

        if (particle != null) {
            int index;
            if (randomSprite) {
                index = Trig.nextRandom(sprites.length);
            } else {
                // Round-robin sprite choice: with three sprites the indexes go 0, 1, 2, 0.
                index = nextIndex++;
                nextIndex %= sprites.length;
            }

            particle.sprite = sprites[index];

            int x = originX;
            x += Trig.nextRandom(spreadX);
            x += offsetX;
            int y = originY;
            y += Trig.nextRandom(spreadY);
            y += offsetY;

            particle.x = x;
            particle.y = y;

            // Lifetime is either the sprite's period or minLife plus Trig.nextRandom(maxLife -
            // minLife).
            if (useSpriteDuration) {
                particle.lifetime = sprites[index].getPeriod();
            } else {
                int life = minLife;
                life += Trig.nextRandom(maxLife - minLife);

                particle.lifetime = life;
            }

            particle.gravityX = gravityX;
            particle.gravityY = gravityY;

            int minLimit = minSpeedLimit;
            int maxLimit = maxSpeedLimit;
            particle.speedMin = minLimit;
            particle.speedMax = maxLimit;

            int spd = this.minSpeed;
            if (this.maxSpeed != spd) {
                spd += Trig.nextRandom(this.maxSpeed - spd);
            }

            // The starting speed is clamped into the particle's speed limits.
            particle.speed = Math.min(particle.speedMax, Math.max(particle.speedMin, spd));

            int acc = minAcceleration;
            int maxAcc = maxAcceleration;
            if (maxAcc != acc) {
                acc += Trig.nextRandom(maxAcc - acc);
            }

            particle.acceleration = acc;

            int angle = angleMin;
            if (angleMax != angle) {
                if (randomAngle) {
                    angle += Trig.nextRandom(angleMax - angle);
                } else {
                    // The sweep starts at angleMin, steps by sweepStep and restarts from the far
                    // end when it leaves the range. With range 0 to 90 and step 40, it yields 0,
                    // 40, 80, then 0.
                    if (sweepAngle == Integer.MIN_VALUE) {
                        sweepAngle = angleMin;
                    }

                    angle = sweepAngle;
                    sweepAngle += sweepStep;

                    if (sweepAngle < angleMin) {
                        sweepAngle = angleMax;
                    } else if (sweepAngle > angleMax) {
                        sweepAngle = angleMin;
                    }
                }
            }

            // degrees to a 16-bit full-circle angle
            int fixed = (angle << 16) / 360;

            particle.cosScale = Trig.cos(fixed);
            // Negating the sine makes positive angles decrease y.
            particle.sinScale = -Trig.sin(fixed);

            // Activating a slot puts it in both update's aging loop and draw's position pass.
            particle.setActive(true);
        }
    }

    public final void setParticleCount(int count) {
        particleCount = count;
        particles = new Particle[count];

        for (int i = count; --i >= 0; ) {
            particles[i] = new Particle();
        }

        reset();
    }

    public final void draw(int offsetX, int offsetY) {
        for (int n = 0; n < particleCount; n++) {
            Particle particle = particles[n];
            if (particle.active) {
                int age = particle.age;
                int accel = particle.acceleration;
                // Age squared, kept in the same 1024-scaled units as the speed and acceleration
                // products below.
                int ageSquared = age * age >> 10;
                int speedCap = 0;
                int threshold = 0;

                // time at which the accelerated speed reaches its limit
                if (accel != 0) {
                    if (accel > 0) {
                        speedCap = particle.speedMax;
                    } else if (accel < 0) {
                        speedCap = particle.speedMin;
                    } else {
                        speedCap = 0;
                    }

                    // Age at which the accelerated speed reaches its cap. Zero here means the
                    // speed never changes.
                    threshold = (speedCap - particle.speed << 10) / accel;
                }

                int distance;
                // Before the threshold, distance is v*t plus a*t^2/2, where >> 11 halves the >> 10
                // scale. After it, distance is the value reached at the threshold plus constant
                // speedCap for the remaining time. Speed 1024 with no acceleration gives distance
                // equal to age.
                if (threshold == 0) {
                    distance = particle.speed * age >> 10;
                } else if (age < threshold) {
                    distance = age * particle.speed >> 10;
                    distance += accel * ageSquared >> 11;
                } else {
                    int remaining = age - threshold;
                    distance = particle.speed * threshold >> 10;
                    distance += (threshold * threshold >> 10) * accel >> 11;
                    distance += speedCap * remaining >> 10;
                }

                int drawX = particle.x;
                // The cosine and sine products are shifted down by 15 bits to turn the direction
                // into a pixel offset.
                drawX += particle.cosScale * distance >> 15;
                int drawY = particle.y;
                drawY += distance * particle.sinScale >> 15;
                // Gravity adds g*t^2/2 on each axis, independent of direction.
                drawX += ageSquared * particle.gravityX >> 11;
                drawY += ageSquared * particle.gravityY >> 11;

                // Sprites are shared between particles, so each one is seeked just before drawing.
                // Age is scaled to the sprite's period: lifetime 1000, period 200 and age 500 give
                // 100.
                particle.sprite.seek(age * particle.sprite.getPeriod() / particle.lifetime);
                particle.sprite.drawAt(drawX + offsetX, drawY + offsetY);
            }
        }
    }

    public final void update(int time, int offsetX, int offsetY) {
        if (time == 0) {
            reset();
        } else {
            // A non-positive delta, such as time going backwards, changes nothing except the
            // stored time.
            int delta = time - elapsed;
            if (delta > 0) {
                elapsed += delta;
                int freeSlots = particleCount;

                for (int i = particleCount; --i >= 0; ) {
                    Particle particle = particles[i];
                    if (particle.active) {
                        particle.age += delta;
                        // A particle that expires in this call still counts as occupied here, so
                        // it limits how many spawn in this call.
                        if (particle.age >= particle.lifetime) {
                            particle.setActive(false);
                        }
                        freeSlots--;
                    }
                }

                // A duration of 0 means spawning never ends.
                if (duration == 0 || elapsed < duration) {
                    if (spawnInterval == 0) {
                        for (; --freeSlots >= 0; ) {
                            spawnParticle(offsetX, offsetY);
                        }
                    } else {
                        // After a reset, elapsed can be below lastSpawn, so the interval restarts
                        // from 0.
                        if (lastSpawn > elapsed) {
                            lastSpawn = 0;
                        }

                        int sinceLastSpawn = elapsed - lastSpawn;
                        if (sinceLastSpawn >= spawnInterval) {
                            // One spawn per whole interval passed, capped by free slots: interval
                            // 100 with 250 elapsed gives 2. The remaining 50 is dropped when
                            // lastSpawn is set.
                            delta = sinceLastSpawn / spawnInterval;
                            if (delta > freeSlots) {
                                delta = freeSlots;
                            }

                            while (--delta >= 0) {
                                spawnParticle(offsetX, offsetY);
                            }

                            lastSpawn = elapsed;
                        }
                    }
                }
            }
        }

        // Runs on every path, so a reset also records this time.
        elapsed = time;
    }
}
