//A ball's place on the play field; the balls roll from the right to the left
public class Location
{
   //The ball's coordinates
   int x;
   int y;

   public Location()
   {
   }

   public Location(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   //Rolls the ball one 5 px step to the left, once a frame
   void tick()
   {
      x -= 5;
   }
}
