/*
 * Plays one music track through a shared MediaPlayer and short sound effects through a shared
 * SoundPool, all held in static fields. Music follows loadMusicTrack then playMusic, with
 * stopMusic, pause and resume around it; the played and paused flags track that cycle for
 * isMusicPlaying. loadSample queues each sample and returns its index in sampleList.
 * isSampleLoaded polls those futures, and playSample waits on one to get the SoundPool sound id.
 * The stream id that playSample returns is what the stop, volume, rate and loop setters take.
 */
package com.pridaria.pirates;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioManager
{    
    /**
     * Index i holds the pending SoundPool sound id for the i-th loadSample call. Entries are never
     * removed, so indexes stay stable.
     */
    static List<Future<Integer>> sampleList = new ArrayList<Future<Integer>>();   
    static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Up to 32 sample streams can play at once, all on the music stream type.
     */
    static SoundPool soundPool = new SoundPool(32, android.media.AudioManager.STREAM_MUSIC, 0);    
    static MediaPlayer player = new MediaPlayer();
    /**
     * Caches the fact that every queued sample has finished loading. loadSample clears it whenever
     * a new one is queued.
     */
    static boolean allLoaded = false;
    static boolean paused = false;
    static boolean played = false;
    
    public static void loadMusicTrack(String filename)
    {        
        Context c = PiratesActivity.getContext();
        
        AssetFileDescriptor afd = null;
        
        try { afd = c.getAssets().openFd(filename); }
        catch (IOException e) {e.printStackTrace();}
        
        // reset returns the player to its idle state, whatever it was doing, so a new data source
        // can be set.
        player.reset();
        
        try 
        {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
        catch (IllegalStateException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }

        // Until playMusic runs again, isMusicPlaying reports false for the new track.
        played = false;
    }
    
    public static void playMusic(float volume, boolean loop)
    {
        try
        {
            player.setVolume(volume, volume);
            player.setLooping(loop);
            // prepare blocks until the track is ready, so start can follow straight away.
            player.prepare();
        }
        catch (IllegalStateException e) {e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
        
        player.start();
        played = true;

    }
    
    public static void stopMusic()
    {
        player.stop();
        played = false;
    }
    
    public static void setMusicVolume(float volume)
    {
        player.setVolume(volume, volume);
    }
    
    public static boolean isMusicPlaying()
    {
        // Android seems to keep things on played until the player is resumed 
        // if it was manually paused using player.pause that can natively 
        // cause this game to hang waiting for the ended event to continue
        // so we return true if paused, and played = true     
        return (played && (player.isPlaying() || paused));
    }

    public static void pause()
    {
        // Music is only paused when it is actually playing, so resume will not start a track that
        // was stopped or never played.
        if (played  && player.isPlaying())
        {
            player.pause();
            paused = true;
        }
        
        soundPool.autoPause();
    }

    public static void resume()
    {
        // Restarts only music that pause() stopped. The flag is cleared either way, so a second
        // resume does nothing.
        if (played && paused) player.start();
        paused = false;
        soundPool.autoResume();
    }
    
    public static int loadSample(final String filename)
    {
        allLoaded = false;
        
        // Samples are loaded one at a time on a background thread
        Future<Integer> future = executorService.submit(new Callable<Integer>() 
        {
            public Integer call() 
            {
                Context c = PiratesActivity.getContext();                 
                AssetFileDescriptor afd = null;
                
                try 
                {
                    afd = c.getAssets().openFd(filename);
                    // Priority 1. On success the future resolves to the SoundPool sound id; any
                    // failure resolves it to -1.
                    return soundPool.load(afd, 1);
                }
                
                catch (Exception e) { e.printStackTrace(); }
                
                finally { if (afd != null) { try { afd.close(); } catch (Exception e) {e.printStackTrace();} } }                
    
                return -1;
            }            
        });
        
        sampleList.add(future);
        // The caller gets the list index, not the SoundPool id.
        return sampleList.size() - 1;
    }
    
    public static boolean isSampleLoaded(int sampleId) 
    {
        if (sampleId >= 0)
        {
            // Until every queued sample is done this returns false, even for one that has
            // finished. For example, with sample 0 loaded and sample 1 pending, isSampleLoaded(0)
            // is false.
            if (!allLoaded)
            {
                for (Future<Integer> f : sampleList) { if (!f.isDone()) return false; }
                allLoaded = true;
            }
            
            return sampleList.get(sampleId).isDone();
        }
        
        return false;
    }
    
    public static float getSampleDuration(String filename)
    {
        Context c = PiratesActivity.getContext();                 
        
        MediaPlayer mp = new MediaPlayer();    
        float duration = 0.0f;        
        AssetFileDescriptor afd = null;
        
        try 
        {
            afd = c.getAssets().openFd(filename);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());        
            mp.prepare();
            // Milliseconds become seconds: 2500 ms gives 2.5. Any IOException leaves the result at
            // 0.
            duration = mp.getDuration() * 0.001f;    
        } 
        catch (IOException e) { e.printStackTrace(); }
        finally
        {
            mp.release();
            if (afd != null) { try { afd.close(); } catch (Exception e) {e.printStackTrace();} }
        }
        
        return duration;
    }
    
    public static int playSample(int sampleId, float volume, float freq, boolean looping)
    {
        if (sampleId >= 0)
        {
            try
            {
                // Blocks until the sample's background load has finished.
                int id = sampleList.get(sampleId).get();
                // A loop of -1 repeats forever and 0 plays once; priority is 0 and freq is the
                // playback rate. A failure here returns -1.
                return soundPool.play(id, volume, volume, 0, looping ? -1 : 0, freq);
            }
        
            catch (Exception e) { }
        }
        
        return -1;    
    }
    
    public static void stopSample(int streamId)
    {
        soundPool.stop(streamId);
    }
 
    public static void unloadSample(int sampleId)
    {
    }
    
    public static void setSampleVolume(int streamId, float v)
    {
        soundPool.setVolume(streamId, v, v);
    }
 
    public static void setSampleFrequency(int streamId, float f)
    {
        soundPool.setRate(streamId, f);
    }
    
    public static void setSampleLooping(int streamId, boolean l)
    {
        // Uses the same loop values as playSample: -1 for endless looping, 0 for no repeat.
        soundPool.setLoop(streamId, l ? -1 : 0);
    }
    
    public static boolean isSamplePlaying(int streamId)
    {
        //TODO: Cant see a way to know if this particular streamId is playing or not
        return true;
    }
}
