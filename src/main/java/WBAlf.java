import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Main class that runs Alf with the WinBoard engine protocol.
 */
public class WBAlf {
	/**
	 * Shared by the loop and isGameOver, which reads its resign flag and resign threshold.
	 */
	private static Settings settings;
	private static ChessSearch searcher;
	private static ChessBoard game;
	private static BufferedReader input;
	private static String command; // current command
	private static int timeLeft_MS; // time left on clock (my timer)
	private static int otim; // time left on clock (opponents clock)
	private static int mps; // moves per session
	private static int base_MS; // base time in milliseconds
	private static int incr_MS; // time increment after each move
	/**
	 * stm and otm always hold 0 and 1 in some order, and 0 is white to move (see resetGame); every
	 * move made on the board is followed by swapping them.
	 */
	private static int stm; // side to move
	private static int otm; // opponent side
	private static boolean ics = false;
	private static float[] recentScores = new float[3];
	/**
	 * 6 never equals stm, so while it is set the engine only applies incoming moves and never
	 * starts a search.
	 */
	private static int engineSide = 6; // 6: engine plays neither side
	/**
	 * startMillis is reset on every "time" command, so both search budgets below count from the
	 * last clock update.
	 */
	private static Timer clock = new Timer();
	
	/** Entry point: creates the engine objects and starts the command loop */
	public static void main(String[] args) {	
		settings = new Settings();
		searcher = new ChessSearch(settings);
		game = new ChessBoard();
		input = new BufferedReader(new InputStreamReader(System.in));

		if (args.length > 0) {
			if (args[0].equals("-ics")) {
				ics = true;
			} else if (args[0].equals("-makebook")) {
				if (args.length != 3) {
					System.out.println("Wrong number of arguments for -makebook option");
					System.exit(1);
				}
				new BookBuilder(args[1], args[2]);
				return; // Don't enter the engine loop if we are generating a book
			}
		}
		gameLoop();
	}

	/**
	 * The main engine loop, which parses commands and uses the ChessSearch class to obtain moves.
	 */
	private static void gameLoop() {
		resetGame();
		Arrays.fill(recentScores, 0);

		System.out.println("Alf v1.09 started succesfully");
		while (true) {
			try {
				command = input.readLine();
				// At end of input readLine returns null and the tokenizer throws; an empty line
				// makes nextToken throw. In both cases the catch at the bottom exits with status
				// 1.
				StringTokenizer st = new StringTokenizer(command);
				String token = st.nextToken();
				// Commands that carry arguments are matched on their first word; the others must
				// match the whole line exactly.
				if (token.equals("ping")) {
					System.out.println("pong " + st.nextToken());
				}
				else if (command.equals("?")) {
					// ignored
				
				} else if (command.equals("phash")) { // print pawn hash
					System.out.println("pawnhash=" + WBAlf.game.getAltHash());
					
				} else if (command.equals("easy") || command.equals("hard")
						|| command.equals("computer") || command.equals("xboard")) {
					// nothing to do
					
				} else if (token.equals("protover")) {
					System.out.println("feature myname=\"Alf v1.09\" analyze=0 ping=1 usermove=0" +
					" sigint=0 sigterm=0 reuse=1 time=1 done=1");
			
				} else if (token.equals("accepted")) {
					// ignored
					
				} else if (command.equals("new")) { // start new game
					Arrays.fill(recentScores, 0);
					searcher.clearTable();
					resetGame();
					// After "new" white is to move and the engine takes side 1, so it waits for
					// the opponent's first move or "go".
					engineSide = 1;
					if (ics) {
						System.out.println("tellics resume");
						System.out.println("tellics seek 1 1 r 1800-9999");
						System.out.println("tellics seek 3 0 r 1800-9999");
						System.out.println("tellics seek 5 0 r 1800-9999");
					}
				} else if (command.equals("draw")) {
					// ignored
					
				} else if (token.toUpperCase().equals("RESULT")) { // end of game
					// Only the board is reset here; stm and otm keep their values until "new".
					game.reset();
					if (ics) {
						System.out.println("tellics say Thanks for playing with me! -Alf v1.09");
					}
				} else if (command.equals("quit")) { // quit the engine
					System.exit(0);
					
				} else if (command.equals("force")) {
					engineSide = 6;
						
				} else if (command.equals("white")) {
					stm = 0;
					otm = 1;
					engineSide = 1;
				} else if (command.equals("black")) {
					stm = 1;
					otm = 0;
					engineSide = 0;
	
				} else if (token.equals("time")) {
					// Example: "time 6000" is 6000 centiseconds, stored as 60000 ms.
					timeLeft_MS = Integer.parseInt(st.nextToken()); // remaining time in centisecs
					timeLeft_MS *= 10; // given in centisecs, convert to millisecs					
					clock.startMillis = System.currentTimeMillis(); // start own clock
					
				} else if (token.equals("otim")) {
					otim = Integer.parseInt(st.nextToken()); // opponent time in centisecs
					otim *= 10;
					
				} else if (token.equals("level")) {
					mps = Integer.parseInt(st.nextToken());
					String s = st.nextToken();
					// Example: "level 40 5 0" gives base 300000 ms, "level 40 0:30 2" gives base
					// 30000 ms and increment 2000 ms.
					base_MS = (s.contains(":")) ?
						(60 * 1000 * Integer.parseInt(s.split(":")[0])) + (1000 * Integer.parseInt(s.split(":")[1])) :
						(60 * 1000 * Integer.parseInt(s));// base time in minutes
					incr_MS = 1000 * Integer.parseInt(st.nextToken()); // increment in seconds 
					
				} else if (token.equals("sd")) {
					// ignored
					
				} else if (command.equals("post")) {
					searcher.setPrintInfo(true);
					
				} else if (command.equals("nopost")) {
					searcher.setPrintInfo(false);
					
				} else if (command.equals("hard")) {
					// never reached, handled together with easy/computer/xboard above
				
				} else if (command.equals("random") || token.equals("name") || token.equals("rating")) {
					// ignored
					
				} else if (command.equals("undo")) { // take back last move
					// Takes back one ply only while ply exceeds 1, and gives the move back to the
					// side that made it.
					if (game.ply > 1) {
						game.unmakeMove();
						int tmp = stm;
						stm = otm;
						otm = tmp;
					}
				} else {
					// Every line not matched above arrives here, either "go" or a move in
					// coordinate form.
					if (command.equals("go")) { // make engine move
						engineSide = stm;
					}
					// If it is the engine's turn, the command text is not applied as a move; a
					// search starts instead.
					if (stm == engineSide) { // engine moves

						if (isGameOver()) {
							continue;
						}
						searcher.prepareSearch(game, 20);
						searcher.setTimeControl(timeLeft_MS, otim, mps, base_MS, incr_MS);

						try {
							// run searching thread:
							Thread searchThread = new Thread(searcher);
							searchThread.start();
							// Polls every 200 ms until 2000 ms before the reported clock runs out.
							// Example: 60000 ms left allows up to 58000 ms; at 2000 ms or less the
							// search is stopped at once.
							while (clock.getElapsedMillis() < timeLeft_MS-2000) {
								Thread.sleep(200);
								if (ChessSearch.finished) break;
							}
							// Set on both timeout and natural finish; join then waits for the
							// search thread to see it.
							ChessSearch.stopped = true;
							searchThread.join();
						} catch (InterruptedException e) {
							System.err.println("Alf had thread problems!");
							System.exit(1);
						}

						int bestMove = ChessSearch.rootMove;

						// Don't trust a search that gets interrupted to always produce valid moves
						if (!game.isLegalMove(bestMove)) {
							// Falls back to the first generated move, which keeps the position
							// legal but is not a searched choice.
							game.generateAllMoves(ChessBoard.tempBuffer);
							bestMove = ChessBoard.tempBuffer[0];
						}
						game.makeMove(bestMove);
						String moveSAN = MoveFormatter.toCoordinates(bestMove);
						System.out.println("move " + moveSAN);
						// Scores are recorded after each engine move, so the resign check sees the
						// last three searches.
						addScore(searcher.getScore());

						// When the game ends after the engine's move, stm and otm are left
						// unswapped.
						if (isGameOver()) {
							continue;
						}

						// set side to move to the other side:
						int tmp = stm;
						stm = otm;
						otm = tmp;
						
					} else { // engine not supposed to move
						if (applyMove(command)) {
							// set side to move to the other side:
							int tmp = stm;
							stm = otm;
							otm = tmp;
							
							if (isGameOver()) {
								continue;
							}
							if (stm == engineSide) { // make engine move
								searcher.prepareSearch(game, 20);
								searcher.setTimeControl(timeLeft_MS, otim, mps, base_MS, incr_MS);

								try {
									// run searching thread:
									Thread searchThread = new Thread(searcher);
									searchThread.start();
									
									// After an opponent move the budget is a tenth of the reported
									// time, again counted from the last "time" command. Example:
									// 60000 ms gives 6000 ms.
									while (clock.getElapsedMillis() < timeLeft_MS/10) {
										Thread.sleep(200);
										if (ChessSearch.finished) break;
									}
									
									ChessSearch.stopped = true;
									searchThread.join(); // wait until done
								} catch (InterruptedException e) {
									System.err.println("Alf had thread problems!");
									System.exit(1);
								}

								int bestMove = ChessSearch.rootMove;
								// Don't trust a search that gets interrupted to always produce valid moves
								if (!game.isLegalMove(bestMove)) {
									game.generateAllMoves(ChessBoard.tempBuffer);
									bestMove = ChessBoard.tempBuffer[0];
								}
								game.makeMove(bestMove);
								String moveSAN = MoveFormatter.toCoordinates(bestMove);
								System.out.println("move " + moveSAN);
								addScore(searcher.getScore());

								// A game that ends with the engine's move is reported, as after "go".
								if (isGameOver()) {
									continue;
								}
	
								// set side to move to the other side:
								tmp = stm;
								stm = otm;
								otm = tmp;
							}
						} else { // applyMove failed
							System.out.println("wrong move or unknown command: " + command);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * Resets the board, and sets the side to move to white.
	 */
	private static void resetGame() {
		stm = 0;
		otm = 1;
		game.reset();
	}

	/** Applies the move in input coordinate format to the board */
	private static boolean applyMove(String moveSAN) {
		// Coordinate moves need at least four characters, e.g. "e2e4" gives from file 6 rank 3 to
		// file 6 rank 5 in board coordinates.
		if (moveSAN.length() < 4) {
			return false;
		}
		try { 
			// Echoes the received move text back to output.
			System.out.println(moveSAN);
			int from_file = fileToInt(moveSAN.charAt(0));
			int from_rank = Integer.parseInt("" + moveSAN.charAt(1)) + 1;
			int to_file = fileToInt(moveSAN.charAt(2));
			int to_rank = Integer.parseInt("" + moveSAN.charAt(3)) + 1;

			// check if it is a promotion move:
			int prom;
			if (moveSAN.length() == 5) {
				// A fifth character is the promotion piece letter, upper-cased before the lookup.
				prom = MoveCode.pieceIndex(Character.toUpperCase(moveSAN.charAt(4)));
			} else
				prom = 0; // not a promotion move

			// search in all moves of current position for the move with the given coordinates:
			int moveCount = game.generateAllMoves(ChessBoard.tempBuffer);
			// The first generated move whose squares match is played; tempBuffer is shared and
			// overwritten by each generateAllMoves.
			for (int i=0; i<moveCount; i++) {
				int move = ChessBoard.tempBuffer[i];
				if (prom == 0) { // no promotion move
					if (MoveCode.getSourceRank(move) == from_rank &&
							MoveCode.getSourceFile(move) == from_file &&
							MoveCode.getTargetRank(move) == to_rank &&
							MoveCode.getTargetFile(move) == to_file) {
						game.makeMove(move);
						return true;
					}
				} else {
					if (MoveCode.getSourceRank(move) == from_rank &&
							MoveCode.getSourceFile(move) == from_file &&
							MoveCode.getTargetRank(move) == to_rank &&
							MoveCode.getTargetFile(move) == to_file &&
							(MoveCode.getPromotion(move) | 1) == prom) {
						game.makeMove(move);
						return true;
					}
				}
			}
			// no legal move matches the given coordinates
			return false;
		} catch (NumberFormatException e) {
			System.out.println("could not parse move: " + moveSAN);
			return false;
		}
	}

	/**
	 * Converts letters in algebraic notation to integers.
	 * @return int value ranging from 2 (file a) to 9 (file h), or 0 for any other character
	 */
	private static int fileToInt(char x) {
		switch (x) {
		case 'a':
			// Files map to 2 for a through 9 for h.
			return 2; // engine board starts at position 2/2
		case 'b':
			return 3;
		case 'c':
			return 4;
		case 'd':
			return 5;
		case 'e':
			return 6;
		case 'f':
			return 7;
		case 'g':
			return 8;
		case 'h':
			return 9;
		default:
			// Any character outside a to h gives file 0, which no move has, so the command is
			// rejected as a move.
			return 0;
		}
	}

	/** Determines if game ended, and if so, outputs a correct ics game ending notation */
	private static boolean isGameOver() {
		int gameResult = game.gameResult();
		if (gameResult == 1) { // mate
			// With mate on the board, the side to move is the mated side.
			if (game.whiteToMove) {
				System.out.println("0-1 {Black mates}");
			} else {
				System.out.println("1-0 {White mates}");
			}
			return true;
		} else if (gameResult == 2) { // stalemate
			System.out.println("1/2-1/2 {Stalemate}");
			return true;
		} else if (game.isThreefoldRepetition()) {
			System.out.println("1/2-1/2 {Draw by repetition}");
			return true;
		}
		// Resign when the last three scores are all below the negative resign threshold
		if (settings.resign && recentScores[0] < -settings.resignValue 
			  && recentScores[1] < -settings.resignValue && recentScores[2] < -settings.resignValue) {
			// With engineSide 6 no resignation is printed and the draw checks below still run.
			if (engineSide == 1) {
			    System.out.println("1-0 {Black resigns}");
			    return true;
			} else if (engineSide == 0) {
				System.out.println("0-1 {White resigns}");
				return true;
			}
		}
		if (game.isInsufficientMaterial()) {
			System.out.println("1/2-1/2 {Draw. Insufficient material}");
			return true;
		} else if (game.isFiftyMoveRule()) {
			System.out.println("1/2-1/2 {Draw. 50-moves rule}");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sliding window of the last three search scores; the oldest is dropped.
	 */
	private static void addScore(float s) {
		recentScores[0] = recentScores[1];
		recentScores[1] = recentScores[2];
		recentScores[2] = s;
	}

}
