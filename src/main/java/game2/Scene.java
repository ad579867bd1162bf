/*
 * read decodes frames and commands from a DataStream, registers images and animations with
 * SpriteCache and stores the returned handles inside the commands. draw replays the commands
 * through the renderer shared from GameScreen2: it moves the renderer's origin to the given offset
 * and restores both the origin and any clip afterwards. withContext makes a sibling that shares
 * commands, frames and the cached image but gets its own emitter copies with elapsed reset, so
 * each sibling runs its particles separately. The compact flag in read selects byte-sized
 * coordinates; otherwise they are 16-bit shorts.
 */
package game2;

/**
 * A scene is a list of drawing commands, each an int array whose element 0 is the command type,
 * together with its frames, particle emitters and a lazily built cached image.
 */
public final class Scene
{

    /**
     * Stores the frames of image commands in command order and returns how many image commands
     * exist, which can exceed images.length. Extra images are counted but not stored, so a caller
     * can learn the size it needs from the result.
     */
    public final int collectImages(Canvas[] images){
        int capacity=images.length,found=0,n=0;
        for(int l=commands.length;n<l;n++){
            int[]command=this.commands[n];
            if(command[0]==1){
                if(found<capacity)
                    images[found]=SpriteCache.getFrame(command[3]);
                found++;
            }
        }
        return found;
    }

    /**
     * The command arrays, frames and cached canvas are shared by reference, so a change to one
     * scene's command ints shows in the copy too.
     */
    public final Scene withContext(Animation animation){
        Scene scene = new Scene();
        scene.context = animation;
        scene.cachedImage = this.cachedImage;
        scene.commands = this.commands;
        scene.frames = this.frames;
        scene.baseX = this.baseX;
        scene.baseY = this.baseY;
        // A scene with no emitters keeps emitters null in the copy.
        if(emitters!= null){
            int emitterCount = 0;
            if(emitters != null)
                for(int slot = 0; slot < emitters.length; slot++)
                    if(emitters[slot] != null)
                        emitterCount++;
            // only as many slots as there are non-null emitters are copied, starting from the first
            scene.emitters = new ParticleEmitter[emitterCount];
            // read puts each emitter in the lowest free slot, so the non-null emitters are packed
            // at the front and the first emitterCount slots are exactly them.
            for(int slot = 0; slot < emitterCount; slot++){
                ParticleEmitter source = emitters[slot];
                // Each sprite is duplicated with copy(). The particle array is sized from the
                // source's particle count through setParticleCount rather than copied element by
                // element, and elapsed starts at 0 so the copy's timing begins afresh.
                ParticleEmitter emitter = new ParticleEmitter();
                emitter.setParticleCount(source.particles.length);
                emitter.sprites = new Animation2[source.sprites.length];
                for(int i3 = 0; i3 < source.sprites.length; i3++)
                    emitter.sprites[i3] = source.sprites[i3].copy();
                emitter.originX = source.originX;
                emitter.originY = source.originY;
                emitter.spreadX = source.spreadX;
                emitter.spreadY = source.spreadY;
                emitter.spawnCount = source.spawnCount;
                emitter.duration = source.duration;
                emitter.spawnInterval = source.spawnInterval;
                emitter.elapsed = 0;
                emitter.forwardOrder = source.forwardOrder;
                emitter.randomSprite = source.randomSprite;
                emitter.spawnAtOffset = source.spawnAtOffset;
                emitter.useSpriteDuration = source.useSpriteDuration;
                emitter.randomAngle = source.randomAngle;
                emitter.sweepStep = source.sweepStep;
                emitter.minLife = source.minLife;
                emitter.maxLife = source.maxLife;
                emitter.minSpeed = source.minSpeed;
                emitter.maxSpeed = source.maxSpeed;
                emitter.minSpeedLimit = source.minSpeedLimit;
                emitter.maxSpeedLimit = source.maxSpeedLimit;
                emitter.minAcceleration = source.minAcceleration;
                emitter.maxAcceleration = source.maxAcceleration;
                emitter.angleMin = source.angleMin;
                emitter.angleMax = source.angleMax;
                emitter.gravityX = source.gravityX;
                emitter.gravityY = source.gravityY;
                scene.emitters[slot] = emitter;
            }

        }
        return scene;
    }



    /**
     * Searches from the end, so with duplicate ids the frame read last wins. Returns null when no
     * frame matches.
     */
    public final Point findFrame(int id){
        for(int i=frames.length;--i>=0;)
            if(frames[i].id==id)
                return frames[i];
        return null;
    }

    public final void draw(int offsetX, int offsetY, int time){
        boolean clipped=false;
        int clipX=0,clipY=0,clipW=0,clipH=0;
        // The renderer is shared, so its previous position is saved here and put back after the
        // loop.
        Sprite  sprite = GameScreen2.getRenderer();
        int prevX = sprite.getX(),
            prevY = sprite.getY();
        // Image and shape commands pass their stored coordinates unchanged once the position is
        // set, while clip and animation commands add offsetX and offsetY themselves.
        sprite.setPosition(offsetX,offsetY);
        int count=commands.length;
        for(int j=0;j<count;j++){
            int x=0;
            int y=0;
            int[]command=commands[j];
            int type = command[0];
            if(type==1){
                // image
                x = command[1];
                y = command[2];
                Canvas image= SpriteCache.getFrame(command[3]);
                int transform = command[4];
                int flags=0;
                // flags ends up as transform & 3: bit 0 and bit 1 are carried over. For example,
                // transform 3 gives flags 3.
                if((transform& 1)!=0)
                    flags=1|0;
                if((transform&2)!=0)
                    flags|=2;
                sprite.paint(image,x,y,flags);
            }else if(type==7){
                // clip rectangle; the original clip is restored at the end
                if(!clipped){
                    clipped=true;
                    clipX = sprite.getClipX();
                    clipY = sprite.getClipY();
                    clipW = sprite.getClipWidth();
                    clipH = sprite.getClipHeight();
                }else{
                    // A later clip command first restores the clip saved at the first one, so each
                    // clipTo starts from the clip that was in effect before draw.
                    sprite.setClip(clipX,clipY,clipW,clipH);
                }
                sprite.clipTo(command[1]+offsetX,command[2]+offsetY,command[3],command[4]);
            }else if(type==9){
                // animation, drawn only when it overlaps the clip
                int px = command[1]+offsetX;
                int py = command[2]+offsetY;
                Animation2 anim = SpriteCache.getPlayer(command[4]);
                Animation frameSet = anim.getAnimation();
                // The box spans from px minus the origin to that plus the extent. Example: px 10,
                // originX 4 and extentX 5 give a right edge of 11, so with a clip starting at x 12
                // the animation is skipped without seeking.
                if(px-frameSet.getOriginX()+frameSet.getExtentX()<=sprite.getClipX()||py-frameSet.getOriginY()+frameSet.getExtentY()<=sprite.getClipY()
                        ||px-frameSet.getOriginX()>=sprite.getClipX()+sprite.getClipWidth()||py-frameSet.getOriginY()>=sprite.getClipY()+sprite.getClipHeight())
                    continue;
                // Every animation is seeked to the same time, so the scene time alone decides its
                // frame.
                anim.seek(time);
                anim.drawAt(px,py);
            }else if(type==10){
                // command[1] is the emitter slot assigned in read. Emitters with spawnAtOffset take the offset
                // in update and draw at 0,0; the others update at 0,0 and take the offset when
                // drawn.
                ParticleEmitter emitter= emitters[command[1]];
                if(emitter.spawnAtOffset){
                    emitter.update(time,offsetX,offsetY);
                    emitter.draw(0,0);
                }else{
                    emitter.update(time,0,0);
                    emitter.draw(offsetX,offsetY);
                }
            }else{
                // Every other type keeps its colour in command[1]; type 6 passes its vertex data
                // from index 3, and any type not listed, such as 8, is drawn as a curved polygon.
                sprite.setArgbColor(command[1]);
                if(type==4)
                    sprite.drawLine(command[2],command[3],command[4],command[5]);
                else if(type==3)
                    sprite.drawRect(command[2],command[3],command[4],command[5]);
                else if(type==2)
                    sprite.fillRect(command[2],command[3],command[4],command[5]);
                else if(type==6)
                    sprite.fillPolygon(command,3,command[2]);
                else
                    sprite.fillCurvedPolygon(command,command[2]);
            }
        }

        // The clip is only restored if some clip command changed it.
        if(clipped)
            sprite.setClip(clipX,clipY,clipW,clipH);
        sprite.setPosition(prevX,prevY);
    }

    /**
     * Fields must be read in exactly this order. In compact form positions are signed bytes and
     * sizes unsigned bytes; otherwise both are shorts. immediate is passed to SpriteCache for
     * every image and animation.
     */
    public final void read(DataStream datastream, boolean compact, boolean immediate){
        if(compact){
            baseX=datastream.readUnsignedByte();
            baseY=datastream.readUnsignedByte();
        }else{
            baseX=datastream.readShort();
            baseY=datastream.readShort();
        }
        int frameCount=datastream.readUnsignedByte();
        if(frameCount==0){
            // An empty list shares the static empty array instead of allocating one.
            frames= emptyFrames;
        }else{
            frames = new Point[frameCount];
            for (int l = 0; l < frameCount; l++) {
                int id = datastream.readUnsignedByte();
                short rx, ry;
                int rw, rh;
                if (compact) {
                    rx = datastream.readByte();
                    ry = datastream.readByte();
                    rw = datastream.readUnsignedByte();
                    rh = datastream.readUnsignedByte();
                } else {
                    rx = datastream.readShort();
                    ry = datastream.readShort();
                    rw = datastream.readShort();
                    rh = datastream.readShort();
                }

                frames[l] = new Point(rx, ry, rw, rh, id);
            }
        }
        // The count is a signed short, so at most 32767 commands can be read.
        int commandCount = datastream.readShort();
        if(commandCount==0)
            commands= emptyCommands;
        else
            commands = new int[commandCount][];
        for(int index=0;index<commandCount;index++){
            int[] command=null;
            int type = datastream.readUnsignedByte();
            if(type==1){
                command=new int[5];
                if(compact){
                    command[1]=datastream.readByte();
                    command[2]=datastream.readByte();
                }else{
                    command[1]=datastream.readShort();
                    command[2]=datastream.readShort();
                }
                // The flags byte packs two values: the low 4 bits, and the high 4 bits plus one.
                // For example, 0x21 passes 1 and 3.
                int flags = datastream.readUnsignedByte();
                SpriteCache.acquireFrame(datastream.readInt(), datastream.readUnsignedByte(), flags & 0xf, (flags >> 4) + 1, immediate, scratch);
                // scratch is static and shared, so both results are copied out at once. scratch[0]
                // is the frame handle that draw passes to SpriteCache.getFrame, and scratch[1] is
                // the transform whose low two bits draw reads.
                command[3] = scratch[0];
                command[4] = scratch[1];
            }else if(type==9){
                command=new int[5];
                if(compact){
                    command[1]=datastream.readByte();
                    command[2]=datastream.readByte();
                }else{
                    command[1]=datastream.readShort();
                    command[2]=datastream.readShort();
                }
                // This byte is read and discarded, and command[3] stays 0 for animations.
                datastream.readUnsignedByte();
                // draw turns this handle back into a player with SpriteCache.getPlayer.
                command[4]= SpriteCache.openPlayer(datastream.readInt(),immediate);
            }else if(type==7){
                command=new int[5];
                if(compact){
                    command[1]=datastream.readByte();
                    command[2]=datastream.readByte();
                    command[3]=datastream.readUnsignedByte();
                    command[4]=datastream.readUnsignedByte();
                }else{
                    command[1]=datastream.readShort();
                    command[2]=datastream.readShort();
                    command[3]=datastream.readShort();
                    command[4]=datastream.readShort();
                }
            }else if(type==10){
                int spriteCount = datastream.readShort();
                // Layout: command[1] is the emitter slot, command[2] the sprite count and the
                // player handles start at index 3.
                command = new int[spriteCount+3];
                command[2] = spriteCount;
                Animation2[] players=new Animation2[spriteCount];
                for(int n=0;n<spriteCount;n++){
                    int handle = SpriteCache.openPlayer(datastream.readInt(), immediate);
                    command[n+3]=handle;
                    players[n]= SpriteCache.getPlayer(handle);
                }
                ParticleEmitter emitter;
                if(compact){
                    byte x= datastream.readByte();
                    byte y = datastream.readByte();
                    int w = datastream.readUnsignedByte();
                    int h = datastream.readUnsignedByte();
                    emitter = new ParticleEmitter(x,y,w,h);
                }else{
                    short x= datastream.readShort();
                    short y = datastream.readShort();
                    short w = datastream.readShort();
                    short h = datastream.readShort();
                    emitter = new ParticleEmitter(x,y,w,h);
                }
                emitter.sprites=players;
                // Each boolean flag is true only for a byte equal to 1; any other value reads as
                // false.
                emitter.randomSprite=datastream.readByte()==1;
                emitter.forwardOrder=datastream.readByte()==1;
                emitter.randomAngle=datastream.readByte()==1;
                emitter.spawnAtOffset=datastream.readByte()==1;
                emitter.useSpriteDuration=datastream.readByte()==1;
                emitter.spawnCount=datastream.readShort();
                emitter.setParticleCount(datastream.readShort());
                emitter.gravityX=datastream.readShort();
                emitter.gravityY=datastream.readShort();
                emitter.minAcceleration=datastream.readShort();
                emitter.maxAcceleration=datastream.readShort();
                emitter.angleMin=datastream.readShort();
                emitter.angleMax=datastream.readShort();
                emitter.sweepStep=datastream.readShort();
                emitter.minSpeed=datastream.readShort();
                emitter.maxSpeed=datastream.readShort();
                emitter.minSpeedLimit=datastream.readShort();
                emitter.maxSpeedLimit=datastream.readShort();
                emitter.minLife=datastream.readInt();
                emitter.maxLife=datastream.readInt();
                emitter.duration=datastream.readInt();
                emitter.spawnInterval=datastream.readInt();
                // The array is created at the first emitter, sized to the commands still left
                // including this one, which holds every emitter in this read. Example: an emitter
                // at index 2 of 10 commands gets 8 slots.
                if(emitters==null||emitters.length==0)
                    emitters=new ParticleEmitter[commandCount-index];
                // Each emitter takes the lowest free slot, so in a fresh array the emitters fill
                // slots 0, 1, 2 in read order and command[1] records which one draw should use.
                for(int slot=0;slot<emitters.length;slot++)
                    if(emitters[slot]==null){
                        emitters[slot]=emitter;
                        command[1]=slot;
                        break;
                    }
            }else{
                int color = datastream.readInt();
                if(type==8||type==6){
                    // vertex lists: 2 values per entry for type 6, 6 for type 8
                    int stride=2;
                    if(type==8) stride=6;
                    int vertexCount = datastream.readUnsignedByte();
                    command = new int[vertexCount* stride + 3];
                    command[2] = vertexCount;
                    // Compact vertex values are signed bytes, so each coordinate lies between -128
                    // and 127.
                    if(compact){
                        int total = vertexCount * stride;
                        for(int n = 0; n < total; n++) command[3 + n] = datastream.readByte();
                    }else{
                        int total = vertexCount * stride;
                        for(int n=0;n<total;n++)
                            command[n+3]=datastream.readShort();
                    }
                }else{
                    // Shape layout: command[2] and command[3] are the first point, and command[4]
                    // and command[5] are the second point for lines or the width and height for
                    // rectangles.
                    command=new int[6];
                    if(compact){
                        command[2] = datastream.readByte();
                        command[3] = datastream.readByte();
                        // Only lines read the second pair as signed bytes, because draw uses it as
                        // an end point; the other shapes read it as an unsigned size.
                        if(type==4){
                            command[4] = datastream.readByte();
                            command[5] = datastream.readByte();
                        }else{
                            command[4]=datastream.readUnsignedByte();
                            command[5]=datastream.readUnsignedByte();
                        }
                    }else{
                        command[2] = datastream.readShort();
                        command[3] = datastream.readShort();
                        command[4] = datastream.readShort();
                        command[5] = datastream.readShort();
                    }
                }
                command[1] = color;
            }
            // The type is written last for every command, including the ones built with variable
            // length.
            command[0] = type;
            commands[index] = command;
        }
    }

    /**
     * Used only by withContext, which fills every field itself.
     */
    private Scene()
    {
        context = null;
    }

    /**
     * With useEmpty the scene can be drawn and searched before read; without it frames, emitters and
     * commands stay null until read fills them.
     */
    public Scene(boolean useEmpty, Animation context)
    {
        context = null;
        if(useEmpty){
            frames= emptyFrames;
            emitters= emptyEmitters;
            commands= emptyCommands;
        }
        this.context = context;
    }

    public final Point[] getFrames(){return frames;}

    public final int[][] getCommands(){return commands;}

    /**
     * Built once from the context's area width and height and kept until dropCachedImage; scenes made
     * by withContext share the canvas that existed when they were copied.
     */
    public final Canvas getCachedImage(){
        // The canvas is created at most once until dropCachedImage clears it, and its size comes
        // from the context at that moment.
        if (cachedImage == null) {
            int width = context.getAreaWidth();
            int height = context.getAreaHeight();
            cachedImage = new Canvas(width, height);

        }return cachedImage;
    }

    /**
     * Looks for any command of type 9 and stops at the first one found from the end. Emitter
     * commands do not count.
     */
    public final boolean hasAnimation(){
        boolean found = false;
        int[][] array = commands;
        for (int length = array.length; --length >= 0; ) {
            if (array[length][0] == 9) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final void dropCachedImage(){if(cachedImage!=null)cachedImage=null;}

    /**
     * Shared empty arrays for scenes with nothing of that kind; no scene writes into them.
     */
    private static final Point[]emptyFrames=new Point[0];

    private static final ParticleEmitter[]emptyEmitters=new ParticleEmitter[0];

    private static final int[][]emptyCommands=new int[0][0];

    /**
     * An output buffer for SpriteCache.acquireFrame, shared by every scene.
     */
    private static int[] scratch = new int[]{0, 0};

    private int baseX,baseY;

    private Canvas cachedImage;

    private Point[]frames;

    private ParticleEmitter[]emitters;

    private int[][]commands;

    private Animation context;
}
