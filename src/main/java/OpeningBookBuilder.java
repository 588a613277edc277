import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts a list of chess games in PGN format to a proprietary binary format for
 * use in a chess engine.
 *
 */
public final class OpeningBookBuilder {
	private ChessBoard board;
	private MoveFormatter notation;
	private Evaluator evaluator;
	private String line;
	private String bookPath;
	/**
	 * Maps a Long position hash to an ArrayList of Counter, one entry per distinct move played
	 * from that position.
	 */
	private TreeMap positions;
	/**
	 * Set by containsMove and read right after it returns true.
	 */
	private int index;
	/**
	 * Number of plies stored per accepted game; acceptGame sets it between minDepth and maxDepth.
	 */
	private int depth;
	private int maxDepth;
	private int minDepth;
	private int addedMoves;
	private int rank;
	private int file;
	private int fromFile;
	private int fromRank;
	private String countText;

	// Parameters for handing out opening book material, adjust to taste
	// evaluation limit below which a position counts as an error
	private static float evalThreshold = -0.15f;
	
	// max % of position evals that fall below evalThreshold
	private static float maxFailureRate = 5f;  
	
	// minimum number of wins for a move to be kept
	private static float minWins = 2f;
	
	// minimum win percentage for a move to be kept
	private static float minScorePercent = 40f; 
	
	private Histogram failureDistribution;
	
	public OpeningBookBuilder(String path) {
		board = new ChessBoard();
		notation = new MoveFormatter(board);
		evaluator = new Evaluator();
		positions = new TreeMap();
		index = 0;
		depth = 24;
		maxDepth = 40;
		minDepth = 24;
		addedMoves = 0;
		rank = 0;
		file = 0;
		fromFile = 0;
		fromRank = 0;
		countText = "";
		// Collects each accepted or rejected game's failure percentage, in 20 buckets over 0 to
		// 100.
		failureDistribution = new Histogram(0f, 100f, 20);
		bookPath = path;
	}

	/** Sets the filter parameters used when building the book. */
	public final void setParameters(float threshold, int failureRate, int wins, int minimumDepth,
			int maximumDepth, int scorePercent) {
		evalThreshold = threshold;
		maxFailureRate = failureRate;
		minWins = wins;
		this.minDepth = minimumDepth;
		this.maxDepth = maximumDepth;
		minScorePercent = scorePercent;
	}

	/** The opening library generator. */
	public final void buildBook(String filename) {
		// acceptGame evaluates this board as it replays each game, so the evaluator is bound to it
		// first.
		evaluator.setBoard(board);
		board.reset(); // start board
		int readGames = 0;
		int result = 0; // +1:white +-0:draw -1:black
		ArrayList moveList = new ArrayList(); // store all read moves

		try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
			line = r.readLine(); // read the first line

			System.out.print("Parsed games: ");
			// b) go down until first moves reached
			while (line != null) { // while reader not empty
				line = line.trim();
				while (line != null && line.startsWith("[")) {
					line = r.readLine();
					line = line.trim();
				}
				// ok, now we should be at the start of moves list

				while (line != null && !line.startsWith("1.")) {
					line = r.readLine();
					if (line == null) {
						break;
					} else {
						line = line.trim();
					}
				}
				if (line == null) {
					break; // end
				}
				// parseMove plays every parsed move on the board, so each game starts from the
				// initial position.
				board.reset();
				moveList.clear();

				// **Now we should be at the start of moves: start parsing
				do {
					line = line.trim();
					// Example: "1.e4 e5 2.Nf3" splits into "1", "e4 e5 2" and "Nf3". The strip
					// loop keeps at least one character, and parseMove rejects leftovers such as
					// "1" and "2".
					String[] tokens = line.split("\\."); // split after dots
					// the values of moveNum-tokens will be ignored
					for (int i = 0; i < tokens.length; i++) {
						if (tokens[i].equals("")) {
							continue; // while reading token [0]
						}
						// remove preceding move numbers:
						while (tokens[i].length() > 1 && Character.isDigit(tokens[i].charAt(0))) {
							tokens[i] = tokens[i].substring(1, tokens[i].length());
						}
						// now only real moves are left in tokens
						if (tokens[i].contains(" ")) {
							String[] minitokens = tokens[i].split(" ");
							for (int j = 0; j < minitokens.length; j++) {
								int pos;
								// Only a positive, legal move is kept. Move numbers, comments and
								// result markers return -1 and are dropped.
								if ((pos = parseMove(minitokens[j])) > 0) {
									moveList.add(new Integer(pos));
								}
							}
						} else {
							int pos;
							if ((pos = parseMove(tokens[i])) > 0) {
								moveList.add(new Integer(pos));
							}
						}
					}

					// look out for next token with result-value, this is the
					// end of moves
					if (line.endsWith("1-0")) {
						result = 1;
						break;
					}
					if (line.endsWith("0-1")) {
						result = -1;
						break;
					}
					if (line.endsWith("1/2-1/2") || line.endsWith("*")) {
						result = 0;
						break;
					}
					line = r.readLine();
				} while (line != null && !line.startsWith("["));

				// Draws and unfinished games ("*") both give 0 and add nothing to the book.
				if (result == 0) {
					line = r.readLine(); // read the next line
					continue; // don't consider drawn games
				}

				depth = minDepth;
				if (acceptGame(moveList, result)) {
					// c) now we have a list of moves
					// d) now run through the positions and write the book:
					board.reset();
					// depth never exceeds the game length: acceptGame requires at least minDepth
					// plies and caps a longer depth by the plies it replayed.
					for (int i = 0; i < depth; i++) {
						int m = ((Integer) moveList.get(i)).intValue(); // extract move
						// The hash is taken before the move is made, so the key is the position in
						// which m was played.
						long code = board.getHash();
						if (positions.containsKey(code)) {
							ArrayList moves = (ArrayList) positions.get(code); // now moves = all data of the found
														   					   // position
							if (!containsMove(moves, m)) {					   
																				   
								// create new counter for this move & put back
								// into the list:
								moves.add(new Counter(m, (board.whiteToMove && result > 0)
										|| (!board.whiteToMove && result < 0)));
								// The list is the same object already stored, so re-putting it
								// leaves the map contents unchanged.
								positions.remove(new Long(code));
								positions.put(new Long(code), moves); 
								addedMoves++;
							} else { // already in list
								if ((board.whiteToMove && result > 0) || (!board.whiteToMove && result < 0)) {
									// result and move coincide, increment counter
									// by 1
									Counter c = (Counter) moves.get(index);
									// Counters stop at Short.MAX_VALUE because they are written to
									// the book as shorts.
									if (c.wins < Short.MAX_VALUE) {
										c.wins++;
									}
								} else {
									Counter c = (Counter) moves.get(index);
									if (c.losses < Short.MAX_VALUE) {
										c.losses++;
									}
								}
							}
						} else { // position not in book yet
							ArrayList newMoves = new ArrayList(1); // this position is not in list
														 		   
							newMoves.add(new Counter(m, (board.whiteToMove && result > 0)
								   			 || (!board.whiteToMove && result < 0)));
							positions.put(new Long(code), newMoves);
							addedMoves++;
						}
						board.makeMove(m);
					}
					readGames++; // successfully added game
					// Progress is shown every second accepted game, erasing the previous count
					// with backspaces.
					if (readGames % 2 == 0) {
						for (int i = 0; i < countText.length(); i++) {
							System.out.print("\b");
						}
						countText = "" + readGames;
						System.out.print(countText);
					}

					moveList.clear(); // next game!
					line = r.readLine(); // read the next line
				} else {
					line = r.readLine(); // trimmed at the top of the loop
				}
			}
			System.out.println("\nAdded moves: " + addedMoves);
			System.out.println("Number of positions: " + positions.size());
		} catch (Exception e) {
			System.out.println("EXC" + e);
			e.printStackTrace();
			System.exit(1); // no book from a file that could not be read to its end
		}

		board.reset();
		// output of some best moves/variations for verification
		Counter bestFirstMove = new Counter(-1, true);
		Counter secondFirstMove = new Counter(-1, true);

		// The start position has an entry only when at least one game was accepted.
		ArrayList firstMoves = (ArrayList) positions.get(board.getHash());
		for (int i = 0; firstMoves != null && i < firstMoves.size(); i++) {
			Counter c = (Counter) firstMoves.get(i);
			short scoreWhite = c.wins;
			short scoreBlack = c.losses;
			if (scoreWhite > bestFirstMove.wins) {
				secondFirstMove = bestFirstMove;
				bestFirstMove = c;
			} else if (scoreWhite > secondFirstMove.wins) {
				secondFirstMove = c;
			}
			System.out.println("1. " + MoveCode.moveToText(c.value) + " won: "
					+ scoreWhite + " lost: " + scoreBlack
					+ " score : " + 100*scoreWhite/(scoreWhite+scoreBlack) + "%");
		}
		if (bestFirstMove.value != -1) { // -1: no first move won twice
			board.makeMove(bestFirstMove.value);
			System.out.println("1. " + MoveCode.moveToText(bestFirstMove.value));

			ArrayList whiteReplies = (ArrayList) positions.get(board.getHash());
			for (int i = 0; i < whiteReplies.size(); i++) {
				Counter c = (Counter) whiteReplies.get(i);
				short scoreWhite = c.wins;
				short scoreBlack = c.losses;
				System.out.println("  .." + MoveCode.moveToText(c.value) + " won: "
						+ scoreWhite + " lost: " + scoreBlack
						+ " score : " + 100*scoreWhite/(scoreWhite+scoreBlack) + "%");
			}

			// Returns to the start position before showing the second candidate.
			board.unmakeMove();
		}
		if (secondFirstMove.value != -1) {
			board.makeMove(secondFirstMove.value);
			System.out.println("1. " + MoveCode.moveToText(secondFirstMove.value));

			ArrayList blackReplies = (ArrayList) positions.get(board.getHash());
			for (int i = 0; i < blackReplies.size(); i++) {
				Counter c = (Counter) blackReplies.get(i);
				short scoreWhite = c.wins;
				short scoreBlack = c.losses;
				System.out.println(" .." + MoveCode.moveToText(c.value) + " won: "
						+ scoreWhite + " lost: " + scoreBlack
						+ " score : " + 100*scoreWhite/(scoreWhite+scoreBlack) + "%");
			}
		}

		System.out.println("Distribution of evaluation failure rates:\n"
				+ failureDistribution);
		System.out.print("writing book...");
		writeBook(filename, positions);
		System.out.println("done.");

	}

	/**
	 * @param fileChar The letter of a file.
	 * @return The file offset in the 10x12 board array.
	 */
	private int fileIndex(int fileChar) {
		// Same a-to-h mapping onto 2 to 9 as the engine's board array.
		switch (fileChar) {
		case 'a':
			return 2;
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
			// Not a move: parseMove skips the token, as it does a bad rank digit.
			throw new NumberFormatException("no file letter: " + (char) fileChar);
		}
	}

	/**
	 * This function determines the boundaries for variation depth,
	 * and evaluates each position with respect to evaluation threshold.
	 * @param moveList
	 * @param result
	 * @return Success or failure to match evaluation allowance.
	 */
	private boolean acceptGame(ArrayList moveList, int result) {
		int completed = 0;
		int gameLength = moveList.size();
		int castling = 0;
		int developed = 0;

		depth = minDepth;
		if (gameLength < minDepth) {
			return false; // game too short
		}
		board.reset();

		int m = 0;
		int noisy = 0;
		int quiet = 0;

		// Replays up to maxDepth plies; any illegal move rejects the whole game.
		while (m < Math.min(maxDepth, gameLength)) {
			int move = ((Integer) moveList.get(m)).intValue();
			if (board.isLegalMove(move)) {
				board.makeMove(move);
			} else {
				return false;
			}
			m++;

			if (result == 1) { // white wins
				if (!board.whiteToMove) {
					// Records the first ply at which the winning side moves piece code 12 (13 for
					// black below).
					if (castling == 0 && MoveCode.getPiece(move) == 12) {
						castling = m;
					}
					if (developed == 0) {
						// Records the first ply at which none of the four listed squares still
						// holds its listed code.
						if (	board.board[2][3] != 4 &&
								board.board[2][4] != 6 &&
								board.board[2][7] != 6 &&
								board.board[2][8] != 4) {
							developed = m;
						}
					}
				} else {
					// From ply 10, only positions after the losing side's moves are scored, and
					// only when that move has no extra flag and leaves no check.
					if (m >= 10) {
						float score = Evaluator.evaluate(-Float.MAX_VALUE, 
								Float.MAX_VALUE); // search depth 0 score

						if (!MoveCode.hasExtra(move) && !board.isInCheck()) {
							if (score < evalThreshold) {
								noisy++;
							} else {
								quiet++;
							}
						}
					}
				}
			}
			else if (result == -1) // black wins
			{
				if (board.whiteToMove) {
					if (castling == 0 && MoveCode.getPiece(move) == 13) {
						castling = m;

					}
					if (developed == 0) {
						if (	board.board[9][3] != 5 &&
						        board.board[9][4] != 7 &&
						        board.board[9][7] != 7 &&
						        board.board[9][8] != 5) {
							developed = m;
						}
					}
				} else {
					if (m >= 10) {
						float score = Evaluator.evaluate(-Float.MAX_VALUE, 
								Float.MAX_VALUE); //search depth 0 score

						if (!MoveCode.hasExtra(move) && !board.isInCheck()) {
							if (score < evalThreshold) {
								noisy++;
							} else {
								quiet++;
							}
						}
					}
				}
			}

		}
		// Example: 1 noisy and 19 quiet give 5%. With nothing counted this is 0/0, which is NaN;
		// NaN fails the comparison below, so the game is accepted.
		float pollutionRate = 100 * (float) noisy / (float) (noisy + quiet);
		failureDistribution.add(pollutionRate);
		if (pollutionRate > maxFailureRate) {
			return false;
		} else {
			// Example: minDepth 24, castling at ply 30, maxDepth 40 gives depth 30.
			if ((completed = Math.max(castling, developed)) > minDepth) {
				depth = Math.min(completed, maxDepth);
			}
			return true;
		}
	}

	/**
	 * Parse a move string from the move list and play it on the board if legal.
	 * 
	 * A move can be one of:
	 * <ul>
	 * <li>castling, starting with O
	 * <li>piece move, e.g. Nc3
	 * <li>piece move with source file or rank, e.g. Nbd2 or R1e2
	 * <li>pawn capture, e.g. exd5
	 * <li>pawn move, e.g. e4
	 * </ul>
	 * 
	 * @param input string e.g. Nc3
	 * @return parsed move or -1 if failed
	 */
	private int parseMove(String input) {
		// Resets the shared fields; findMove receives them together with the stripped text.
		boolean isCastle = false;
		int pieceType = 2; // assume its a pawn move
		rank = 0; // assume not known
		file = 0;
		fromFile = 0;
		fromRank = 0; // not used yet

		if (input != null && input.length() >= 2) try {
			if (Character.isLetter(input.charAt(0))) {
				// big letter means we have a piece
				String lc = input.replaceAll("x", ""); // remove capture
														// notation
				if (Character.isUpperCase(lc.charAt(0))) {
					// could be a piece letter
					if (lc.charAt(0) != 'O') {
						if (board.whiteToMove) {
							// get correct piece: input starts with piece letter
							pieceType = MoveCode.pieceIndex(Character.toLowerCase(lc.charAt(0)));
						} else {
							pieceType = MoveCode.pieceIndex(lc.charAt(0));
						}

						if (Character.isLetter(lc.charAt(2))) {
							// has from: either letter or rank
							if (Character.isLetter(lc.charAt(1))) {
								// has from-file
								fromFile = fileIndex(lc.charAt(1));
								fromRank = 0; // not used yet
							} else {
								// has from-rank
								fromRank = Integer.parseInt("" + lc.charAt(1)) + 1; // normalize
								fromFile = 0;// not used yet
							}
							// has to-info
							file = fileIndex(lc.charAt(2));
							rank = Integer.parseInt("" + lc.charAt(3)) + 1; // normalize

						} else { // charAt(2) is a number
							// need to get to file and rank
							file = fileIndex(lc.charAt(1));
							rank = Integer.parseInt("" + lc.charAt(2)) + 1; // normalize
							fromRank = 0;
							fromFile = 0;
						}
					} else { // Castling wird verwendet von OO(-O) wird nun nur noch mit O unterteilt_zur gemeinfachung des parsings
						isCastle = true;
					}					
					//pieceType already defined in if-else						
				} else { // pawn move
					isCastle = false; // for safety...									
					if (board.whiteToMove) {
						pieceType = 2; // must be a pawn
					} else {
						pieceType = 3;
					}
					// In "ed5" the second character is a letter, so it is a capture and the target
					// rank stays 0.
					if (Character.isLetter(lc.charAt(1))) {
						// pawn capture
						file = fileIndex(lc.charAt(1));
						fromFile = fileIndex(lc.charAt(0));

					} else {
						// a normal pawn move without capture
						rank = Integer.parseInt("" + lc.charAt(1)) + 1; // normalize
						file = fileIndex(lc.charAt(0));
					}
				}
				int move;
				// findMove results of 0 or below count as no match.
				if ((move = notation.findMove(pieceType, fromRank, fromFile, rank, file, isCastle, lc)) > 0 
						&& board.isLegalMove(move)) {
					board.makeMove(move);
					return move;
				}								
			}							
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			// a word such as "White" in a comment: too short, or no file letter or rank digit
		}
		//maybe a hint or comment (with tailing text) or result
		return -1;
	}
	
	private boolean containsMove(ArrayList moves, int move) {
		// returns true, if list moves contains move
		// stores the index of the found item in global variable 'index'
		for (int i = 0; i < moves.size(); i++) {
			Counter c = (Counter) moves.get(i);
			if (c.value == move) {
				index = i;
				return true;
			}
		}
		return false;
	}

	private void writeBook(String filename, TreeMap positions) {
		Iterator pos = positions.entrySet().iterator();
		try {
			// Opening with "rw" does not truncate an existing file, so both are emptied first: no
			// bytes from a longer earlier book stay past the new end.
			RandomAccessFile indexFile = new RandomAccessFile(bookPath+".idx", "rw");
			RandomAccessFile moveFile = new RandomAccessFile(bookPath+".bin", "rw");
			indexFile.setLength(0);
			moveFile.setLength(0);

			while (pos.hasNext()) {
				Map.Entry entry = (Map.Entry) pos.next();
				long hash = ((Long) entry.getKey()).longValue();
				ArrayList moves = (ArrayList) entry.getValue();
				// remove bad moves (eliminate noise)...
				for (int i = 0; i < moves.size(); i++) {
					Counter c = (Counter) moves.get(i);
					short scoreWhite = c.wins;
					short scoreBlack = c.losses;
					// Integer percentage. Example: 3 wins and 5 losses give 37, below the default
					// 40, so the move is dropped.
					if (scoreWhite < minWins || ((scoreWhite*100)/(scoreWhite+scoreBlack)) < minScorePercent) {
						moves.remove(i);
						// Steps back so that the element shifted into slot i is checked too.
						i--; // the next move has moved into this index
					}
				}
				// only write move to book if not empty!
				if (moves.size() != 0) {
					// write hash key, move and its counters to file
					indexFile.writeLong(hash); // hash code
					// Each index record is 13 bytes: an 8-byte hash, a 4-byte offset into the .bin
					// file and a 1-byte count. Records come in ascending signed hash order because
					// TreeMap iterates sorted keys.
					indexFile.writeInt((int) moveFile.getFilePointer()); // pointer to
												   						 // moves			
					// number of candidate moves for this position
					indexFile.writeByte(moves.size()); 			      					
					
					for (int i = 0; i < moves.size(); i++) {
						Counter c = (Counter) moves.get(i);
						// Each move record is 10 bytes: a 4-byte move, two 2-byte counters and a
						// 2-byte zero.
						moveFile.writeInt(c.value);
						moveFile.writeShort(c.wins);
						moveFile.writeShort(c.losses);
						moveFile.writeShort(0); // always zero
					}
				}
			}
			indexFile.close();
			moveFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
