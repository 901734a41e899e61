/*
 * Holds immutable viewer state; each input returns a new copy, and repeated tick calls hide the
 * overlay automatically.
 */
package family.tv

data class ViewerState(val fullscreen:Boolean=false,val overlay:Boolean=false,val lastInput:Long=0,val interacting:Boolean=false) {
    fun enter(now:Long)=ViewerState(fullscreen=true,lastInput=now)
    fun show(now:Long)=copy(overlay=true,lastInput=now)
    fun touch(now:Long,active:Boolean=false)=copy(lastInput=now,interacting=active)
    /**
     * With lastInput 1000 and now 5000, the overlay hides unless the user is interacting or a
     * dialog is open.
     */
    fun tick(now:Long,dialogOpen:Boolean=false)=if(overlay&&!interacting&&!dialogOpen&&now-lastInput>=4000)copy(overlay=false)else this
    /**
     * The first back closes the overlay and the next one leaves fullscreen.
     */
    fun back()=if(overlay)copy(overlay=false,interacting=false)else copy(fullscreen=false)
}
