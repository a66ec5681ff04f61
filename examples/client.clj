;; Example: the host's part, as a Clojure program does it, against the event server's stand-in.
(ns riemann.client
  (:import (com.aphyr.riemann Proto$Event)
           (com.aphyr.riemann.client AbstractRiemannClient RiemannScheduler$Task)
           (java.util.concurrent TimeUnit)))

(def client (proxy [AbstractRiemannClient] [] (toString [] "example client")))
(println (.getName (class client)) "says" (str client))

(.connect client)
(-> (.event client) (.service "web") (.host "a") (.metric 0.5) (.tags (into-array ["http"])) (.send))
(println "ack:" (.sendEventsWithAck client [(-> (Proto$Event/newBuilder) (.setService "db")
                                                (.setHost "a") (.setMetric 2.0) .build)]))
(doseq [^Proto$Event e (.query client "host = \"a\"")]
  (println "queried:" (.getService e) (.getMetric e) (vec (.getTagsList e))))

(.sendException client "worker" (RuntimeException. "disk full"))
(println "errors:" (map #(.getService ^Proto$Event %) (.query client "state = \"error\"")))

(let [ticks (atom 0)
      task (.every client 100 TimeUnit/MILLISECONDS
                   (reify RiemannScheduler$Task (run [_ c] (swap! ticks inc))))]
  (Thread/sleep 350)
  (.cancel task false)
  (println "ticks:" @ticks))

(update-proxy client {"toString" (fn [_] "renamed client")})
(println "now says" (str client))
(.disconnect client)
(println "connected:" (.isConnected client))
